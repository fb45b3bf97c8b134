/*
 * Edit box that takes over the paste menu action. A non-empty clipboard is run through
 * SmileyParser so face codes arrive as image spans, and the result replaces the selection at the
 * cursor. Other actions get the default handling.
 */
package com.tellator.buyplus.ui.commonet;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 表情编辑框
 * 
 */
public class FaceEditText extends EditText {
	public FaceEditText(Context context) {
		super(context);
	}

	public FaceEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FaceEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		boolean consumed;
		switch (id) {
		case android.R.id.paste:
			ClipboardManager clipboard = (ClipboardManager) getContext()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			CharSequence text = clipboard.getText();
			// An empty clipboard falls back to the default paste. The text is then rebuilt from
			// its plain string form, which drops any spans it carried.
			if (text == null || text.length() <= 0) {
				consumed = super.onTextContextMenuItem(id);
				// 重新设置文本并恢复选中
				int selS = getSelectionStart();
				int selE = getSelectionEnd();
				setText(this.getText().toString());
				setSelection(selS, selE);
			} else {
				CharSequence inserted = SmileyParser.getInstance(getContext())
						.addSmileySpans(text);
				if (inserted != null) {
					// 去掉选中的内容
					this.getEditableText().delete(this.getSelectionStart(),
							this.getSelectionEnd());
					// 让输入法忘记输入的内容
					this.clearComposingText();
					// 当前光标位置
					int index = this.getSelectionStart();
					// 把当前需要添加的内容插入到光标所在位置
					this.getEditableText().insert(index, inserted);
				}
				// Reported as handled even when nothing was inserted, so the menu treats the paste
				// as done.
				consumed = true;
			}
			break;
		default:
			consumed = super.onTextContextMenuItem(id);
			break;
		}
		return consumed;

	}
}
