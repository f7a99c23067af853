// Stand-in for FancyButtons (mehdi.sakout.fancybuttons, not served): FancyButton as a plain
// centred TextView, so setText(..) shows its text. It reads no custom XML attributes.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FancyButton extends TextView {

    public FancyButton(Context context) {
        super(context);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
