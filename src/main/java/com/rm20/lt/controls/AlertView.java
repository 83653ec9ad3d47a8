/*
 * Shows one service-status banner. A layout with a text view is inflated into this frame.
 * setStatus colours the text view and puts an icon character before the text, chosen by the
 * entry's appearance string, or hides the view when given null. onFinishInflate finds the text
 * view, re-applies any entry already held and makes the whole view clickable, so a click opens a
 * popup for whichever entry is current.
 */
package com.rm20.lt.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rm20.lt.Markers;
import com.rm20.lt.interop.TStatus;
import com.rm20.lt.interop.TStatusEntry;
import com.toson.londontransportfree.R;

public class AlertView extends FrameLayout implements View.OnClickListener {
    private TextView statusText;
    /**
     * Entry currently shown. Null means the banner is hidden, and clicks then do nothing.
     */
    private TStatusEntry status;

    public AlertView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public AlertView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AlertView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.control_alertview, this);
    }

    public void clearStatus() {
        // The cast is needed because a bare null would match both setStatus overloads. The TStatus
        // overload then passes a null entry on, which hides the banner.
        setStatus((TStatus) null);
    }

    @Override
    public void onClick(View view) {
        if (status != null) {
            TStatus.popup(getContext(), status);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The text view must be found before setStatus runs, because setStatus dereferences it for
        // any non-null entry.
        statusText = findViewById(R.id.tvText);

        if (status != null)
            setStatus(status);

        setOnClickListener(this);
    }

    public void setStatus(@Nullable TStatus status) {
        // Unwraps the entry carried by the TStatus; a null TStatus becomes a null entry.
        setStatus(status != null ? status.status : null);
    }

    public void setStatus(@Nullable TStatusEntry status) {
        this.status = status;
        if (status != null) {
            // These defaults are kept when the appearance is empty or is not one of the cases
            // below.
            int colour = Markers.Colours.primaryDarkColour;
            int fgColour = Color.WHITE;
            int icon = 0xE04B;

            // The isEmpty check also keeps a null appearance out of the string switch, which would
            // otherwise throw NullPointerException.
            if (!TextUtils.isEmpty(status.appearance)) {
                switch (status.appearance) {
                    case "ok":
                        colour = Markers.Colours.darkGreen;
                        icon = 0xE039;
                        break;
                    case "information":
                        colour = Markers.Colours.primaryColour;
                        icon = 0xE043;
                        break;
                    case "warning":
                        colour = Markers.Colours.orange;
                        fgColour = Color.BLACK;
                        icon = 0xE04A;
                        break;
                    case "urgent":
                        colour = Markers.Colours.pureRed;
                        icon = 0xE045;
                        break;
                    case "closed":
                        colour = Markers.Colours.pureRed;
                        icon = 0xE04D;
                        break;
                    case "black":
                        colour = Color.BLACK;
                        icon = 0xE044;
                        break;
                }
            }

            statusText.setBackgroundColor(colour);
            statusText.setTextColor(fgColour);
            // Casting the int to char gives a one-character string, followed by an en space
            // (U+2002) and then the status text.
            statusText.setText((char) icon + "\u2002" + status.status);
            statusText.setVisibility(VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden banner takes no layout space.
            statusText.setVisibility(GONE);
        }
    }
}
