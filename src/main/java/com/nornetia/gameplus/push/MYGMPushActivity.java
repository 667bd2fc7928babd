/*
 * Shows a saved rich-text message page. The title comes from the message in the launch intent, and
 * the body is this package's stored page, rendered as HTML inside a scroll view.
 */
package com.nornetia.gameplus.push;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nornetia.gameplus.model.MessageModel;

/** 显示 RTF 消息：标题为消息的标题，内容为本应用保存的页面 */
public class MYGMPushActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MessageModel model = (MessageModel) getIntent().getSerializableExtra(MYGMPushConfig.PUSH_EXTRA_MESSAGE);
		// A launch without the message extra keeps the activity's default title.
		if (model != null) {
			setTitle(model.get_t());
		}
		TextView content = new TextView(this);
		// The page is stored per package, not per message, so the screen shows whichever rich-text
		// page was saved last; tags are rendered, so "Hello <b>page</b>" reads "Hello page".
		content.setText(Html.fromHtml(MYGMPushFileUtil.readRtfFile(getPackageName())));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(content);
		setContentView(scroll);
	}

}
