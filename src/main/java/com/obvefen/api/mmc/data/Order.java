package com.obvefen.api.mmc.data;

/**
 * The order a receipt is for; Receipt only carries it.
 */
public class Order {
}
