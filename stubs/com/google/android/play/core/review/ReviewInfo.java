// Stand-in for Play In-App Review's ReviewInfo: leave to launch one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
