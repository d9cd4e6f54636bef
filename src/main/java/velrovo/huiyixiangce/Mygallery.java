/*
 * Gallery subclass that only provides the constructor layout inflation calls, so layouts can
 * declare it directly.
 */
package velrovo.huiyixiangce;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class Mygallery extends Gallery {

	public Mygallery(Context context, AttributeSet attrSet) {
		super(context, attrSet);
	}
}
