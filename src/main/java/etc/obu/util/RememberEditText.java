/*
 * Plain EditText subclass whose two constructors pass the context and the layout attributes
 * straight to EditText.
 */
package etc.obu.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The EditText used by the register_certify layout.
 */
public class RememberEditText extends EditText 
{
	public RememberEditText(Context context)
	{
		super(context);
	}
	
	public RememberEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
