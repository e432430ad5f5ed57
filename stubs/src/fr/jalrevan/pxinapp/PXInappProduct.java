// Stand-in for the purchase SDK's product: the callers read nothing of it.
package fr.jalrevan.pxinapp;

public class PXInappProduct {
}
