// Stand-in for the WindMill ad SDK (not served by any registry here): the reward handed to
// onVideoRewarded. The stand-in always rewards.
package com.windmill.sdk.reward;

public class WMRewardInfo {
}
