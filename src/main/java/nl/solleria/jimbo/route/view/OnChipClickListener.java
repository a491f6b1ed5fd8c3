/*
 * Callback that receives the adapter position of a chip whose label was clicked.
 */
package nl.solleria.jimbo.route.view;

interface OnChipClickListener {
    public void onChipClick(int chipPos);
}
