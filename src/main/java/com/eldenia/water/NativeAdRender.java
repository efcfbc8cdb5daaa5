/*
 * Fills windmill SDK native ads into one inflated layout, used for every ad pattern type.
 * renderAdView binds the text, icon, logo and ad-choice view, then hides all media sections. It
 * shows the one section that matches the pattern type and registers the click and creative views.
 * Last, it binds either the image views or the video container. Hiding everything first means a
 * reused view never keeps a section from an earlier ad.
 */
package com.eldenia.water;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.windmill.sdk.natives.WMNativeAdData;
import com.windmill.sdk.natives.WMNativeAdRender;

import java.util.ArrayList;

public class NativeAdRender implements WMNativeAdRender<WMNativeAdData> {

    /**
     * adPatternType is not used, so renderAdView must turn the sections on and off. Inflating with
     * a null parent means the layout params of the root are not applied.
     */
    @Override
    public View createView(Context context, int adPatternType) {
        // 使用当前工程自带的 native_ad_item_small
        return LayoutInflater.from(context).inflate(R.layout.native_ad_item_small, null);
    }

    @Override
    public void renderAdView(View view, WMNativeAdData adData) {
        // Every view is used without a null check, so the layout must contain all these ids.
        TextView titleText = view.findViewById(R.id.text_title);
        TextView descText = view.findViewById(R.id.text_desc);
        Button ctaButton = view.findViewById(R.id.btn_cta);
        ImageView iconView = view.findViewById(R.id.img_logo);
        ImageView singleImage = view.findViewById(R.id.img_poster);
        FrameLayout videoContainer = view.findViewById(R.id.media_layout);
        LinearLayout groupImagesContainer = view.findViewById(R.id.native_3img_ad_container);
        ImageView adLogoView = view.findViewById(R.id.channel_ad_logo);
        RelativeLayout adChoiceContainer = view.findViewById(R.id.channel_ad_choice);
        ImageView dislikeView = view.findViewById(R.id.iv_dislike);
        View videoCtaContainer = view.findViewById(R.id.video_btn_container);

        // 基础文案绑定，空值使用默认文案
        titleText.setText(TextUtils.isEmpty(adData.getTitle()) ? "点开有惊喜" : adData.getTitle());
        descText.setText(TextUtils.isEmpty(adData.getDesc()) ? "听说点开它的人都交了好运!" : adData.getDesc());
        // The button label is fixed and does not come from the ad data.
        ctaButton.setText("立即下载");
        // The icon is hidden for a null or empty URL. Glide loads it only when a URL is present.
        iconView.setVisibility(TextUtils.isEmpty(adData.getIconUrl()) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(adData.getIconUrl())) {
            Glide.with(view.getContext()).load(adData.getIconUrl()).into(iconView);
        }

        // 绑定 SDK 提供的 AdLogo / AdChoice
        if (adData.getAdLogo() != null) {
            adLogoView.setVisibility(View.VISIBLE);
            adLogoView.setImageBitmap(adData.getAdLogo());
        } else {
            adLogoView.setVisibility(View.GONE);
        }
        if (adData.getAdChoice() != null) {
            adChoiceContainer.setVisibility(View.VISIBLE);
            // The container is cleared before adding, so a reused view ends up with one ad-choice
            // child, not several stacked.
            adChoiceContainer.removeAllViews();
            adChoiceContainer.addView(adData.getAdChoice());
        } else {
            adChoiceContainer.setVisibility(View.GONE);
        }

        // 可点击视图，供 bindViewForInteraction 使用
        ArrayList<View> clickViews = new ArrayList<>();
        ArrayList<View> creativeViews = new ArrayList<>();
        ArrayList<ImageView> bindViews = new ArrayList<>();

        // The whole root counts as a click view, and the CTA button is passed as the creative
        // view.
        clickViews.add(view);
        creativeViews.add(ctaButton);

        // Examples: patternType 2 shows and binds the single poster. 3 binds img_1 to img_3. 4
        // shows the video and video-CTA containers. Any other value leaves every media section
        // hidden.
        int patternType = adData.getAdPatternType();
        singleImage.setVisibility(View.GONE);
        // 每次渲染前统一隐藏各类布局，防止上次渲染残留
        groupImagesContainer.setVisibility(View.GONE);
        videoContainer.setVisibility(View.GONE);
        videoCtaContainer.setVisibility(View.GONE);

        // 1、2：单图；3：三图；4：视频
        if (patternType == 1 || patternType == 2) {
            singleImage.setVisibility(View.VISIBLE);
            clickViews.add(singleImage);
            bindViews.add(singleImage);
        } else if (patternType == 3) {
            groupImagesContainer.setVisibility(View.VISIBLE);
            clickViews.add(groupImagesContainer);
            // All three image views are looked up on each render, so these ids must be ImageViews
            // in the layout.
            bindViews.add(view.findViewById(R.id.img_1));
            bindViews.add(view.findViewById(R.id.img_2));
            bindViews.add(view.findViewById(R.id.img_3));
        } else if (patternType == 4) {
            videoContainer.setVisibility(View.VISIBLE);
            videoCtaContainer.setVisibility(View.VISIBLE);
        }

        // Interaction is registered before any image or media binding. clickViews already holds
        // the media section chosen above.
        adData.bindViewForInteraction(view.getContext(), view, clickViews, creativeViews, dislikeView);

        // 有图片时绑定图片，否则视频广告绑定媒体视图
        if (!bindViews.isEmpty()) {
            adData.bindImageViews(view.getContext(), bindViews, 0);
        } else if (patternType == 4) {
            // This is reached only for pattern 4, because only that branch leaves bindViews empty
            // and the check above fails.
            adData.bindMediaView(view.getContext(), videoContainer);
        }
    }
}
