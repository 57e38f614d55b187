/*
 * Passes a completed stream lookup to the owner's showTrackInfo and, on a missing or bad page,
 * records the failing URL in the owner's lastBadHtml; other error codes are ignored.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

final class Audio324826_StreamInfoListener
	implements PlaylistCallbacks.CompletionListener
{

	final Audio324826 owner;
	final AudioItem item;

	Audio324826_StreamInfoListener(Audio324826 activity, AudioItem audioItem)
	{
		super();
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onComplete(TrackInfo trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
		default:
			break;

		case HtmlFetchTask.ERROR_NO_PAGE:
		case HtmlFetchTask.ERROR_BAD_PAGE:
			owner.lastBadHtml = url;
			break;
		}
	}
}
