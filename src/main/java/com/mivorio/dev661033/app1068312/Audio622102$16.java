package com.mivorio.dev661033.app1068312;

final class Audio622102$16 implements RemoteInfoTask.DialogListener {
	Audio622102$16(Audio622102 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDataLoaded(ShoutcastInfo info) {
		Audio622102.access$2900(audio, item, info);
	}
	
	/**
	 * A failure dismisses no dialog and tells the user nothing; codes other than -3 and -1 are
	 * ignored.
	 */
	@Override
	public final void onFailure(String title, int errorCode) {
		// Keep the reported title for these failure codes
		if (errorCode == -3 ||
				errorCode == -1) {
			audio.streamTitle = title;
		}
	}
	
	final Audio622102 audio;
	final AudioItem item;
}
