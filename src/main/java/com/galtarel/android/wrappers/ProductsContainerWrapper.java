/*
 * Wraps a product list in one object; the getter returns it as held.
 */
package com.galtarel.android.wrappers;

import java.util.List;

public class ProductsContainerWrapper {

    List<ProductWrapper> products;

    public List<ProductWrapper> getProducts() {
        return products;
    }
}
