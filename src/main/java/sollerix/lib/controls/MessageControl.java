/*
 * A message bar that starts hidden and shows a text with a positive and a negative button. It
 * hides itself after either button is pressed. Callers set the text and labels from string
 * resource ids, register an optional ButtonClickListener, then call show().
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessageControl extends LinearLayout {

    public interface ButtonClickListener {
        void onPositive();
        void onNegative();
    }

    private Button negativeButton;
    private Button positiveButton;
    private TextView messageText;
    private ButtonClickListener clickListener;

    public MessageControl(Context context) {
        super(context);
        init(context);
    }


    public MessageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public MessageControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The platform offers the four-argument view constructor only from API level 21, hence the
     * lint suppression.
     */
    @SuppressLint("NewApi")
    public MessageControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }


    private void init(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.control_message, this);

        this.messageText = (TextView)  layout.findViewById(R.id.txt);

        this.negativeButton = (Button) layout.findViewById(R.id.btnNegative);

        this.negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onNegativeClick();
            }

        });

        this.positiveButton = (Button) layout.findViewById(R.id.btnPositive);

        this.positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onPositiveClick();
            }

        });

        // GONE rather than INVISIBLE, so the bar takes no layout space until show() is called.
        this.hide();

    }


    private void onPositiveClick() {

        // The listener runs before hide(), so a show() call made inside the listener is undone by
        // the hide that follows. With no listener the bar simply hides.
        if (this.clickListener != null)
            this.clickListener.onPositive();

        this.hide();

    }


    private void onNegativeClick() {

        if (this.clickListener != null)
            this.clickListener.onNegative();

        this.hide();

    }


    public void show() {
        super.setVisibility(VISIBLE);
    }


    public void hide() {
        super.setVisibility(GONE);
    }


    /**
     * Each setter takes a string resource id, not literal text.
     */
    public void setMessage(int resourceId) {
        this.messageText.setText(resourceId);
    }


    public void setNegative(int resourceId) {
        this.negativeButton.setText(resourceId);
    }


    public void setOnButtonClickListener(ButtonClickListener listener) {
        this.clickListener = listener;
    }


    public void setPositive(int resourceId) {
        this.positiveButton.setText(resourceId);
    }


}
