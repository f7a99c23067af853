/*
 * Base for clickable text spans drawn in one solid color with no underline or shadow; a subclass
 * writes one onClick(View), which serves both ClickableSpan and View.OnClickListener.
 */
package com.gallatia.nautilus.util.text;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;

/**
 * 自定义带有颜色的可点击Span
 */
public abstract class ColoredClickableSpan extends ClickableSpan implements View.OnClickListener {

    /**
     * Field initializers run before constructor bodies, so defaultColor already holds its resource
     * id when the no-argument constructor resolves it.
     */
    private int color, defaultColor = R.color.cyan_500;

    public ColoredClickableSpan() {
        this.color = SysApplication.getInstance().getResources().getColor(defaultColor);
    }

    public ColoredClickableSpan(int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(color);
        ds.setUnderlineText(false);
        ds.clearShadowLayer();
    }
}
