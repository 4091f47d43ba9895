/*
 * Shows a channel as a toggle button whose label is the zero-based channel index plus one, drawn
 * in a bundled bold font over a channel background that is tinted with the customization
 * controller's primary color when one is set. setTextValue sizes and trims the label, then asks
 * the controller whether that label has an icon URL. If it does, the image is fetched with
 * Picasso, shaped by ChannelIconTransform into a bordered circle and set as the background in
 * place of the text; if the fetch fails, the text is shown instead. Only the channel index is kept
 * across state saves, and restoring it rebuilds the label.
 */
package com.pelrivo.mobile.android.uil.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ToggleButton;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.fendador.afaudiolib.R;
import com.fendador.afaudiolib.bll.helpers.LG;
import com.fendador.afaudiolib.bll.helpers.REST;
import com.fendador.afaudiolib.dal.Channel;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.pelrivo.mobile.android.bll.colleagues.CustomizationController;
import com.pelrivo.mobile.android.uil.activity.MainActivity;

public class ChannelButton extends ToggleButton {
    public static final String TAG = ChannelButton.class.getSimpleName();
    /**
     * Fetched once per button and consulted for the tint, for icon URL lookups and for the icon
     * border color.
     */
    private final CustomizationController mCustomMgr = CustomizationController.get();
    /**
     * Zero-based, while the label is one-based: channel 0 shows "1".
     */
    private int mChannel;
    // Held here, as the image loader keeps only a weak reference to its target.
    private Target mIconTarget;

    public ChannelButton(Context context) {
        this(context, null);
    }

    public ChannelButton(Context context, AttributeSet attrs) {
        this(context, attrs, com.pelrivo.mobile.android.R.attr.waioChannelButton);
    }

    /**
     * Takes the channel directly and skips styled attributes, so no default style is applied.
     */
    public ChannelButton(Context context, int channel) {
        super(context, null);
        mChannel = channel;

        // In the layout editor preview, the font asset and the customization lookups are skipped;
        // only the channel index is set.
        if (isInEditMode())
            return;

        initDrawable();
    }

    public ChannelButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (isInEditMode())
            return;

        // Index 0 of the ChannelButton styleable gives the channel and defaults to 0; defStyle
        // supplies theme defaults.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChannelButton, defStyle, 0);

        mChannel = a.getInt(0, 0);
        // The typed array is recycled only after the channel has been read from it.
        a.recycle();

        initDrawable();
    }

    private void initDrawable() {
        setSelected(false);

        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/proximanova_bold.otf");
        if (tf != null) {
            setTypeface(tf);
        }

        try {
            setGravity(Gravity.CENTER);
            setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            setTextColor(ContextCompat.getColor(getContext(), com.pelrivo.mobile.android.R.color.waio_dkgrey));
            // Stays false when no primary color is set or when the colorized drawable comes back
            // null, and either case falls through to the untinted resource below.
            boolean backgroundApplied = false;

            // Tint the channel background with the custom primary color, if one is set
            if (mCustomMgr.hasPrimaryColor()){
                // Builds the selected-channel background from the resource, the default blue and
                // the custom primary color.
                Drawable customDrawable = MainActivity.getColorizedDrawableNoTransparency(com.pelrivo.mobile.android.R.drawable.ic_channel_bg_selected, ContextCompat.getColor(getContext(), com.pelrivo.mobile.android.R.color.waio_blue), mCustomMgr.getPrimaryColor());
                if (customDrawable != null) {
                    // setBackground exists only from API 16, so older devices use the deprecated
                    // setter.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        setBackgroundDrawable(customDrawable);
                    } else {
                        setBackground(customDrawable);
                    }
                    backgroundApplied = true;
                }
            }

            if (!backgroundApplied) {
                setBackgroundResource(com.pelrivo.mobile.android.R.drawable.ic_channel_bg_selected);
            }

            // Sets the label from the index, which may start an icon load if that label has a URL.
            setTextValue(String.valueOf(mChannel + 1));

        } catch (Exception ex) {
            // Any failure while styling is logged and swallowed, so construction still completes.
            ex.printStackTrace();
            LG.Error(TAG, "FAILED TO CONFIGURE BUTTON", ex);
        }
    }

    /**
     * A URL that fails REST.isValidUrl shows the text at once and starts no network request. The
     * anonymous target is stored in mIconTarget so that a later setTextValue can cancel it.
     */
    private void loadChannelIcon(final String iconUrl, final String text) {
        if (REST.isValidUrl(iconUrl)) {
            Picasso.get().
                    load(iconUrl).
                    transform(new ChannelIconTransform()).
                    into(mIconTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // Clears the text so the label is not drawn over the icon, which
                            // replaces the tinted channel background.
                            setText(null);
                            BitmapDrawable icon = new BitmapDrawable(getContext().getResources(), bitmap);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                setBackgroundDrawable(icon);
                            } else {
                                setBackground(icon);
                            }
                            // The new background may have a different intrinsic size, so the
                            // layout is measured again.
                            requestLayout();
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            // On failure the label text is shown and the background stays as it
                            // was.
                            ChannelButton.this.setText(text);
                            requestLayout();
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            LG.Info(TAG, "Prepare load");
                        }
                    });
        } else {
            setText(text);
        }
    }

    /**
     * Text size depends on the untrimmed length: "12" gives 24sp, "123" 14sp, "1234" 11.7sp and
     * "12345" 9sp. A six-character "123456" also gets 9sp and is then cut to "12345", and that
     * trimmed label is the key for the icon lookup. Null text changes nothing.
     */
    public void setTextValue(String text) {
        if (text != null) {
            if (text.length() >= 5) {
                setTextSize(9f);
            } else if (text.length() >= 4) {
                setTextSize(11.7f);
            } else if (text.length() >= 3) {
                setTextSize(14f);
            } else {
                setTextSize(24);
            }

            if (text.length() > 5)
                text = text.substring(0, 5);

            // An icon still loading for the previous label is not shown for this one.
            if (mIconTarget != null) Picasso.get().cancelRequest(mIconTarget);

            // The label itself is the key for the icon URL, so channels with the same label share
            // an icon.
            if (!mCustomMgr.hasChannelIconUrl(text)) {
                setText(text);
            } else {
                loadChannelIcon(mCustomMgr.getChannelIconUrl(text), text);
            }
        }
    }

    public int getChannel() {
        return mChannel;
    }

    public void setChannel(int channel) {
        setChannel(channel, true);
    }

    /**
     * With modifyText false, only the index changes and the current label or icon is left in
     * place.
     */
    public void setChannel(int channel, boolean modifyText) {
        mChannel = channel;
        if (modifyText)
            setTextValue(String.valueOf(mChannel + 1));
    }

    /**
     * A null Channel is ignored, and the label is never rewritten from a Channel.
     */
    public void setChannel(Channel channel) {
        if (channel != null)
            setChannel(channel.channel, false);
    }

    /**
     * Only the channel index is saved; the label and icon are rebuilt from it on restore.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superSaved = super.onSaveInstanceState();
        SavedState saveInstance = new SavedState(superSaved);
        saveInstance.channel = mChannel;
        return saveInstance;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State saved by something other than this class goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());
        // Goes through setChannel(int), so the restored index also resets the label and reloads
        // any mapped icon.
        setChannel(ss.channel);
    }

    /**
     * The channel is written after the superclass fields, and the Parcel constructor must read the
     * fields back in that same order.
     */
    static class SavedState extends BaseSavedState {
        public int channel;

        public SavedState(Parcel data) {
            super(data);
            channel = data.readInt();
        }

        public SavedState(Parcelable state) {
            super(state);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(channel);
        }

        /**
         * Android's Parcelable contract needs this creator to rebuild SavedState from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        };
    }

    /**
     * Draws the downloaded image clipped inside a white circle with a colored ring, on a square
     * 75dp bitmap.
     */
    class ChannelIconTransform implements Transformation {
        /** The border color for the picture. */
        @ColorInt final int borderColor;

        /** Construct a new channel icon picture transform. */
        public ChannelIconTransform() {
            // Uses the primary color whenever any customization exists, a wider test than
            // hasPrimaryColor in initDrawable.
            borderColor = mCustomMgr.hasCustomizations() ? mCustomMgr.getPrimaryColor():
                    getResources().getColor(com.pelrivo.mobile.android.R.color.waio_blue);
        }

        @Override
        public Bitmap transform(Bitmap source) {

            final int channelButtonSize = 75;

            // Converts 75dp to pixels: at density 2.0 this gives 150 by 150.
            int targetWidth = Math.round(getContext().getResources().getDisplayMetrics().density * channelButtonSize);
            int targetHeight = Math.round(getContext().getResources().getDisplayMetrics().density * channelButtonSize);

            // Create a new bitmap with the source's configuration
            Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, source.getConfig());

            Canvas canvas = new Canvas(result);
            int borderWidth = 3;

            // Insets the oval by 3px on the left and top and by 6px on the right and bottom: for
            // 150px, the rect runs from 3 to 144.
            RectF rect = new RectF(borderWidth, borderWidth, targetWidth - (borderWidth * 2), targetHeight - (borderWidth * 2));

            Path clipPath = new Path();
            clipPath.addOval(rect, Path.Direction.CW);

            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setAntiAlias(true);
            border.setColor(Color.WHITE);
            border.setStyle(Paint.Style.FILL);

            // The white fill makes only the oval opaque, so the SRC_ATOP paint below draws the
            // source only inside the circle.
            canvas.drawPath(clipPath, border);

            // Reset the paint
            border.reset();

            // Set the transfer mode
            border.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

            int width = Math.round(source.getWidth() * 0.5f);
            int height = Math.round(source.getHeight() * 0.5f);

            // Bitmap and Canvas dimensions
            Rect range = new Rect(0, 0, source.getWidth(), source.getHeight());

            // Final image size and location
            float scale = (float) (((float) targetHeight / source.getHeight()) * 0.85);
            // The height is scaled to 85% of the target, and the width by the same factor to keep
            // the aspect ratio: a 300px-high source into 150px gives a scale of 0.425 and a height
            // of 127.5.
            float finalImgWidth = source.getWidth() * scale;
            float finalImgHeight = source.getHeight() * scale;
            // Centers the image, then shifts it 2px up and left: (150 - 127.5) / 2 - 2 = 9.25,
            // which truncates to 9.
            float finalX = (targetWidth - finalImgWidth) / 2 - 2;
            float finalY = (targetHeight - finalImgHeight) / 2 - 2;
            Rect rectangle = new Rect((int) finalX, (int) finalY, (int) (finalX + finalImgWidth), (int) (finalY + finalImgHeight));

            // Draw the picture inside the filled oval
            canvas.drawBitmap(source, range, rectangle, border);

            // Reset the paint for the border
            border.reset();

            // Now draw the border
            border.setFlags(Paint.ANTI_ALIAS_FLAG);
            border.setAntiAlias(true);
            border.setStrokeWidth(borderWidth);
            border.setStrokeMiter(10f);

            // Prepare the canvas for the border
            canvas.save();

            // Only want the outside edges
            border.setStyle(Paint.Style.STROKE);
            // The 3px stroke follows the same oval path as the fill, so the ring sits centered on
            // the circle's edge.
            border.setColor(borderColor);

            // Draw the outline
            canvas.drawPath(clipPath, border);
            border.reset();

            // Restore previous canvas state
            canvas.restore();

            // Destroy pre manipulated picture
            source.recycle();

            // The source has been recycled, as Picasso expects when a transformation returns a new
            // bitmap.
            return result;
        }

        @Override
        public String key() {
            // The border color is part of the key, so Picasso's cache keeps results with different
            // colors apart.
            return "ChannelIconTransform=" + borderColor;
        }
    }
}
