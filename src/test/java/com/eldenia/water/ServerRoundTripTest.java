/*
 * Checks that posting to an endpoint outside the app's allowlist fails with a SecurityException.
 * getNow(null) gives null unless the future has already completed, so the refusal must happen
 * before post returns.
 */
package com.eldenia.water;

import static com.eldenia.water.AppTestSupport.post;
import static org.junit.Assert.assertTrue;

import com.eldenia.water.network.ApiEndpoints;
import com.eldenia.water.network.ApiRequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerRoundTripTest {

    @Test
    public void endpointOutsideTheAllowlistIsRefusedByTheApp() {
        AppTestSupport.consent();
        Throwable refused = post(ApiEndpoints.HOME_POSTER, new ApiRequestParams())
                .handle((answer, failure) -> failure).getNow(null);
        assertTrue(String.valueOf(refused), refused instanceof SecurityException);
    }
}
