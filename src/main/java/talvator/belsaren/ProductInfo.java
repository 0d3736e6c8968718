/*
 * Final class whose only constructor is private, so it cannot be instantiated.
 */
package talvator.belsaren;

public final class ProductInfo {
    private ProductInfo(){}
}
