package com.mivorio.dev614544.app620622;

/** How the screens play their tracks: as network streams through AudioService. */
public enum PlayerType {
	STREAM
}
