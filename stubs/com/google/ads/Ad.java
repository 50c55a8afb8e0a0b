// Stand-in for the ad service (not available here): something that shows ads.
package com.google.ads;

public interface Ad {
}
