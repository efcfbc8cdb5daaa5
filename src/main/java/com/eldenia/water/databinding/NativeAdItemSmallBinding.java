/*
 * Binds the views of the native_ad_item_small layout to typed fields. The inflate methods create
 * the layout and pass its root to bind. bind looks up the eighteen child views by ID and builds
 * the binding only when every one is found. If one is missing, it throws a NullPointerException
 * that names that ID. Callers reach the root through getRoot and the children through the public
 * final fields, which are set once in the constructor.
 */
package com.eldenia.water.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eldenia.water.R;

public final class NativeAdItemSmallBinding implements ViewBinding {
  /**
   * The inflated root. bind casts it to FrameLayout, so a layout whose root is another type fails
   * there with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout adInfoContainer;

  @NonNull
  public final Button btnCta;

  @NonNull
  public final Button btnPause;

  @NonNull
  public final Button btnPlay;

  @NonNull
  public final Button btnStop;

  @NonNull
  public final RelativeLayout channelAdChoice;

  @NonNull
  public final ImageView channelAdLogo;

  @NonNull
  public final ImageView img1;

  @NonNull
  public final ImageView img2;

  @NonNull
  public final ImageView img3;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final ImageView imgPoster;

  @NonNull
  public final ImageView ivDislike;

  @NonNull
  public final FrameLayout mediaLayout;

  @NonNull
  public final LinearLayout native3imgAdContainer;

  @NonNull
  public final TextView textDesc;

  @NonNull
  public final TextView textTitle;

  @NonNull
  public final LinearLayout videoBtnContainer;

  /**
   * Private, so instances come only from bind, and only after all eighteen lookups returned
   * non-null views. Each field is therefore non-null.
   */
  private NativeAdItemSmallBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout adInfoContainer, @NonNull Button btnCta, @NonNull Button btnPause,
      @NonNull Button btnPlay, @NonNull Button btnStop, @NonNull RelativeLayout channelAdChoice,
      @NonNull ImageView channelAdLogo, @NonNull ImageView img1, @NonNull ImageView img2,
      @NonNull ImageView img3, @NonNull ImageView imgLogo, @NonNull ImageView imgPoster,
      @NonNull ImageView ivDislike, @NonNull FrameLayout mediaLayout,
      @NonNull LinearLayout native3imgAdContainer, @NonNull TextView textDesc,
      @NonNull TextView textTitle, @NonNull LinearLayout videoBtnContainer) {
    this.rootView = rootView;
    this.adInfoContainer = adInfoContainer;
    this.btnCta = btnCta;
    this.btnPause = btnPause;
    this.btnPlay = btnPlay;
    this.btnStop = btnStop;
    this.channelAdChoice = channelAdChoice;
    this.channelAdLogo = channelAdLogo;
    this.img1 = img1;
    this.img2 = img2;
    this.img3 = img3;
    this.imgLogo = imgLogo;
    this.imgPoster = imgPoster;
    this.ivDislike = ivDislike;
    this.mediaLayout = mediaLayout;
    this.native3imgAdContainer = native3imgAdContainer;
    this.textDesc = textDesc;
    this.textTitle = textTitle;
    this.videoBtnContainer = videoBtnContainer;
  }

  /**
   * Returns the same view that was passed to bind, whether or not it has been added to a parent.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes have nothing to build layout params from, so
   * they are ignored.
   */
  @NonNull
  public static NativeAdItemSmallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, or parent.addView throws a
   * NullPointerException.
   */
  @NonNull
  public static NativeAdItemSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the parent only supplies layout params and
    // inflate returns the layout root itself rather than the parent. Attaching is then done
    // separately by addView.
    View root = inflater.inflate(R.layout.native_ad_item_small, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view already inflated from this layout, for example one a RecyclerView adapter or
   * a fragment already holds.
   */
  @NonNull
  public static NativeAdItemSmallBinding bind(@NonNull View rootView) {
    // Keeps the ID of the most recent lookup, so after a failed check the error path reports
    // exactly the view that came back null.
    int id;
    // Each break jumps past the return to the error code below the block. Only a run in which all
    // eighteen checks pass reaches the constructor call.
    missingId: {
      id = R.id.ad_info_container;
      // findChildViewById searches the views below rootView and gives null when no view has this
      // ID.
      RelativeLayout adInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (adInfoContainer == null) {
        break missingId;
      }

      id = R.id.btn_cta;
      Button btnCta = ViewBindings.findChildViewById(rootView, id);
      if (btnCta == null) {
        break missingId;
      }

      id = R.id.btn_pause;
      Button btnPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPause == null) {
        break missingId;
      }

      id = R.id.btn_play;
      Button btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btn_stop;
      Button btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.channel_ad_choice;
      RelativeLayout channelAdChoice = ViewBindings.findChildViewById(rootView, id);
      if (channelAdChoice == null) {
        break missingId;
      }

      id = R.id.channel_ad_logo;
      ImageView channelAdLogo = ViewBindings.findChildViewById(rootView, id);
      if (channelAdLogo == null) {
        break missingId;
      }

      id = R.id.img_1;
      ImageView img1 = ViewBindings.findChildViewById(rootView, id);
      if (img1 == null) {
        break missingId;
      }

      id = R.id.img_2;
      ImageView img2 = ViewBindings.findChildViewById(rootView, id);
      if (img2 == null) {
        break missingId;
      }

      id = R.id.img_3;
      ImageView img3 = ViewBindings.findChildViewById(rootView, id);
      if (img3 == null) {
        break missingId;
      }

      id = R.id.img_logo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.img_poster;
      ImageView imgPoster = ViewBindings.findChildViewById(rootView, id);
      if (imgPoster == null) {
        break missingId;
      }

      id = R.id.iv_dislike;
      ImageView ivDislike = ViewBindings.findChildViewById(rootView, id);
      if (ivDislike == null) {
        break missingId;
      }

      id = R.id.media_layout;
      FrameLayout mediaLayout = ViewBindings.findChildViewById(rootView, id);
      if (mediaLayout == null) {
        break missingId;
      }

      id = R.id.native_3img_ad_container;
      LinearLayout native3imgAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (native3imgAdContainer == null) {
        break missingId;
      }

      id = R.id.text_desc;
      TextView textDesc = ViewBindings.findChildViewById(rootView, id);
      if (textDesc == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.video_btn_container;
      LinearLayout videoBtnContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoBtnContainer == null) {
        break missingId;
      }

      // The cast is the only check on the root's type. The children were already matched to their
      // declared types by the typed lookups above.
      return new NativeAdItemSmallBinding((FrameLayout) rootView, adInfoContainer, btnCta, btnPause,
          btnPlay, btnStop, channelAdChoice, channelAdLogo, img1, img2, img3, imgLogo, imgPoster,
          ivDislike, mediaLayout, native3imgAdContainer, textDesc, textTitle, videoBtnContainer);
    }
    // getResourceName gives the full "package:type/entry" form, e.g.
    // "com.eldenia.water:id/btn_play", so the message names the exact missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so callers always get a complete binding or an exception.
    // For example, if btn_play is absent, the first four lookups succeed, id is left at
    // R.id.btn_play, and that name appears in the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
