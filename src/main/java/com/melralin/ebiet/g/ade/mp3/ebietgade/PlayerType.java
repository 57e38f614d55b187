package com.melralin.ebiet.g.ade.mp3.ebietgade;

/** How the screens' tracks are played: as a stream player or as a podcast player. */
public enum PlayerType {
	STREAM, PODCAST
}
