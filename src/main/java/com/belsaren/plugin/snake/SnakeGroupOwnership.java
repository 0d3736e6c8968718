/*
 * Maps whether a game group exists and whether it carries the plugin's owner mark to a
 * reuse-or-create choice, a fallback name and a removal permission.
 */
package com.belsaren.plugin.snake;

/** Decyzje własnościowe dla grupy gry; bez zależności od MapView. */
final class SnakeGroupOwnership {

    enum Decyzja {
        UZYJ_ZNALEZIONEJ,
        UTWORZ_WLASNA,
        UTWORZ_POD_INNA_NAZWA
    }

    private SnakeGroupOwnership() {}

    static Decyzja decyduj(boolean istnieje, boolean nasza) {
        if (!istnieje) return Decyzja.UTWORZ_WLASNA;
        return nasza ? Decyzja.UZYJ_ZNALEZIONEJ : Decyzja.UTWORZ_POD_INNA_NAZWA;
    }

    /**
     * For example, base "Snike" and id "abc" give "Snike (abc)".
     */
    static String nazwaZapasowa(String bazowa, String identyfikatorInstalacji) {
        return bazowa + " (" + identyfikatorInstalacji + ")";
    }

    static boolean wolnoUsunac(boolean nasza) {
        return nasza;
    }
}
