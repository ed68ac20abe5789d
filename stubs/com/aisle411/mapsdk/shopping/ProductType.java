// Stand-in for the in-store map SDK's product kinds (com.aisle411.mapsdk.shopping.ProductType).
package com.aisle411.mapsdk.shopping;

public enum ProductType { GENERIC }
