// Stand-in for Facebook Audience Network's Ad: the common type of an ad, as its listeners see it.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
