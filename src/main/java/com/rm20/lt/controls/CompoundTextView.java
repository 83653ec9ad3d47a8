/*
 * A constraint-layout control that combines an optional left icon (a glyph character or an image),
 * a text label and a right-hand glyph that shows the checked state. init reads the XML attributes
 * into fields and uses fitContent to pick one of two layouts. onFinishInflate then looks up the
 * child views and applies those stored values, so the fields carry settings from one step to the
 * next. Public setters write straight to the child views and so need inflation to have finished.
 * setChecked, toggle and setSelectMultiple all pass through setIconRight, which picks the right
 * glyph from checked, multiSelect and altIcon.
 */
package com.rm20.lt.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;

import com.rm20.lt.CompoundTextStyleables;
import com.toson.londontransportfree.R;

public class CompoundTextView extends ConstraintLayout implements Checkable {

    /**
     * Raw attribute text for the left and right glyphs; only the first character of each is used.
     */
    private CharSequence icon;
    private CharSequence iconRight;
    private int textAppearance;
    /**
     * Size in pixels from getDimension. It is applied only when positive, so 0 means not set.
     */
    private float textSize;
    private int textStyle;
    private int textColor;
    private CharSequence text;
    /**
     * When attrs is null this stays false, so code-created instances use the non-fit layout. When
     * attrs are given and fitContent is absent, it defaults to true.
     */
    private boolean fitContent;

    private boolean checked;
    private boolean multiSelect;
    private boolean altIcon;

    private ImageView iconImageView;
    private TextView iconTextView;
    private TextView labelView;
    private TextView rightIconView;

    public CompoundTextView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public CompoundTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CompoundTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void updateIcon(char iconChar, int iconResId, @Nullable Drawable drawable, @Nullable Bitmap bitmap) {
        // The image view shows when any image source is given, and the glyph view when the
        // character is non-zero. Calling with all empty values hides both.
        iconImageView.setVisibility((iconResId != 0 || drawable != null || bitmap != null) ? VISIBLE : GONE);
        iconTextView.setVisibility(iconChar != 0 ? VISIBLE : GONE);

        iconTextView.setText(String.valueOf(iconChar));
        // Only one image source is applied, in this order of priority: resource id, then drawable,
        // then bitmap.
        if (iconResId != 0) {
            iconImageView.setImageResource(iconResId);
        } else if (drawable != null) {
            iconImageView.setImageDrawable(drawable);
        } else if (bitmap != null) {
            iconImageView.setImageBitmap(bitmap);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // The TypedArray is recycled at the end of this block, once every attribute has been
            // read.
            final TypedArray a = context.obtainStyledAttributes(attrs, CompoundTextStyleables.CompoundTextView);
            if (a.hasValue(R.styleable.CompoundTextView_iconChar))
                icon = a.getText(R.styleable.CompoundTextView_iconChar);
            if (a.hasValue(R.styleable.CompoundTextView_iconRightChar))
                iconRight = a.getText(R.styleable.CompoundTextView_iconRightChar);
            if (a.hasValue(R.styleable.CompoundTextView_android_text))
                text = a.getText(R.styleable.CompoundTextView_android_text);
            if (a.hasValue(R.styleable.CompoundTextView_android_textSize))
                textSize = a.getDimension(R.styleable.CompoundTextView_android_textSize, 0);
            if (a.hasValue(R.styleable.CompoundTextView_textPadding))
                a.getDimensionPixelSize(R.styleable.CompoundTextView_textPadding, -1);
            if (a.hasValue(R.styleable.CompoundTextView_android_textColor))
                textColor = a.getColor(R.styleable.CompoundTextView_android_textColor, Color.BLACK);
            if (a.hasValue(R.styleable.CompoundTextView_android_textStyle))
                textStyle = a.getInt(R.styleable.CompoundTextView_android_textStyle, Typeface.NORMAL);
            if (a.hasValue(R.styleable.CompoundTextView_android_textAppearance))
                textAppearance = a.getResourceId(R.styleable.CompoundTextView_android_textAppearance, 0);

            a.getDimensionPixelSize(R.styleable.CompoundTextView_iconSpacing, -1);
            fitContent = a.getBoolean(R.styleable.CompoundTextView_fitContent, true);

            a.recycle();
        }

        ViewGroup.inflate(context, fitContent ? R.layout.control_compoundtextview_fit : R.layout.control_compoundtextview, this);
    }

    private void setModes(boolean multiSelect, boolean altIcon) {
        this.multiSelect = multiSelect;
        this.altIcon = altIcon;
        // Re-applies the current checked state so the right glyph matches the new modes.
        setChecked(checked); // refresh the right-hand icon
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    public CharSequence getText() {
        return labelView.getText();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        iconImageView = findViewById(R.id.ivIcon);
        iconTextView = findViewById(R.id.tvIcon);
        labelView = findViewById(R.id.tvText);
        rightIconView = findViewById(R.id.tvIconRight);

        // Each stored value is applied only if it was set. Empty text, a zero size, a zero style
        // and a colour of exactly 0 are skipped, so an XML colour of fully transparent black is
        // never applied.
        if (!TextUtils.isEmpty(text))
            setText(text);
        if (!TextUtils.isEmpty(icon))
            setIcon(icon);
        if (!TextUtils.isEmpty(iconRight))
            setIconRight(iconRight);
        // The text appearance is applied before size, style and colour, so those explicit
        // attributes override it. It goes to the label and the left glyph, but not to the right
        // glyph.
        if (textAppearance > 0) {
            TextViewCompat.setTextAppearance(labelView, textAppearance);
            TextViewCompat.setTextAppearance(iconTextView, textAppearance);
        }
        if (textSize > 0)
            setTextSize(textSize);
        // Only styles above NORMAL (0), such as bold or italic, change the typeface.
        if (textStyle > 0)
            labelView.setTypeface(null, textStyle);
        if (textColor != 0)
            setTextColor(textColor);
    }

    public void setIcon(char iconChar) {
        updateIcon(iconChar, 0, null, null);
    }

    public void setIcon(int iconResId) {
        updateIcon(
                (char) 0,
                iconResId, null, null);
    }

    public void setIcon(Bitmap bitmap) {
        updateIcon(
                (char) 0,
                0, null, bitmap);
    }

    public void setIcon(Drawable drawable) {
        updateIcon(
                (char) 0,
                0, drawable, null);
    }

    private void setIcon(CharSequence iconChar) {
        // charAt(0) throws on an empty sequence. The only caller checks isEmpty first.
        updateIcon(
                iconChar.charAt(0),
                0, null, null);
    }

    public void setIconRight(char iconChar) {
        // A zero char hides the right view and leaves its old text in place.
        rightIconView.setVisibility((iconChar != 0) ? VISIBLE : GONE);
        if (iconChar != 0)
            rightIconView.setText(String.valueOf(iconChar));
    }

    private void setIconRight(CharSequence iconChar) {
        setIconRight(iconChar.charAt(0));
    }

    public void setSelectMultiple(boolean selectMultiple) {
        // Selecting the multiple mode this way always turns altIcon off.
        setModes(selectMultiple, false);
    }

    public void setText(CharSequence text) {
        labelView.setText(text);
    }

    /**
     * The colour goes to all three text views; the image icon is left untouched.
     */
    public void setTextColor(int textColor) {
        iconTextView.setTextColor(textColor);
        rightIconView.setTextColor(textColor);
        labelView.setTextColor(textColor);
    }

    private void setTextSize(float textSize) {
        // COMPLEX_UNIT_PX because textSize came from getDimension already in pixels. The default
        // sp unit would scale it a second time.
        iconTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        rightIconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // The glyph depends on checked, then multiSelect, then altIcon. Unchecked multi-select
        // without altIcon passes '\0', which setIconRight treats as hidden; every other
        // combination shows a glyph.
        setIconRight(
                checked
                        ? multiSelect
                        ? altIcon
                        ? '\uE034'
                        : '\uE039'
                        : '\uE037'
                        : multiSelect
                        ? altIcon
                        ? '\uE035'
                        : '\0'
                        : '\uE036'
        );
    }

    /**
     * Button just inverts the check state
     */
    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
