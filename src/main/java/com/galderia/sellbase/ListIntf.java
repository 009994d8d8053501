/*
 * Callback for a list screen: report an EAN with no offer, or refresh.
 */
package com.galderia.sellbase;

public interface ListIntf {

    public void showNoOffer(String ean);
    public void refreshList();

}
