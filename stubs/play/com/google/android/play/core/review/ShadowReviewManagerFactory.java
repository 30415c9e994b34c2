// Stand-in for Google Play's review service, which only the Play Store app provides: a Robolectric
// shadow of ReviewManagerFactory.create that hands on to the review library's own FakeReviewManager.
// Listed in robolectric.properties.
package com.google.android.play.core.review;

import android.content.Context;

import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {

    @Implementation
    protected static ReviewManager create(Context context) {
        // FakeReviewManager never shows a review card, unlike the real manager.
        return new FakeReviewManager(context);
    }
}
