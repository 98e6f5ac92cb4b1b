package net.mivorio.dev341420.app396730;

import android.widget.Toast;

final class Audioplayer_1625710868_47407e7c3b$19 implements Runnable {
	final Audioplayer_1625710868_47407e7c3b this$0;
	
	Audioplayer_1625710868_47407e7c3b$19(Audioplayer_1625710868_47407e7c3b audioplayer_1625710868_47407e7c3b)
	{
		this$0 = audioplayer_1625710868_47407e7c3b;
	}

	@Override
    public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
