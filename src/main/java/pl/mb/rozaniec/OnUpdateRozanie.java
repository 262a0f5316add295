package pl.mb.rozaniec;

/**
 * Callback that receives the four current values named in its signature.
 */
interface OnUpdateRozanie {
    void onUpdateRozaniec(int lapki, int tajemnica, int decNr, int wezel);
}
