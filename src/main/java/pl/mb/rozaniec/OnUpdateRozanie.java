package pl.mb.rozaniec;

/**
 * Receives the margins that keep the prayer text clear of the beads.
 */
interface OnUpdateRozanie {
    void onUpdateRozaniec(int left, int top, int right, int bottom);
}
