package com.melralin.ebiet.g.ade.mp3.ebietgade;

/**
 * Receives the playlist fetch result for one item and shows its track info.
 */
final class Audio324826_StreamInfoListener
	implements PlaylistCallbacks.CompletionListener
{

	final Audio324826 owner;
	final AudioItem item;

	Audio324826_StreamInfoListener(Audio324826 audio324826, AudioItem audioitem)
	{
		super();
		owner = audio324826;
		item = audioitem;
	}

	@Override
	public final void onComplete(TrackInfo playlistdata)
	{
		owner.showTrackInfo(item, playlistdata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -1 and -3 keep the failure text; other codes are dropped silently.
		switch (i)
		{
		default:
			break;

		case -1:
		case -3:
			owner.lastBadHtml = s;
			break;
		}
	}
}
