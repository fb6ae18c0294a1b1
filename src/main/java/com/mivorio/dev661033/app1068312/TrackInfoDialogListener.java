package com.mivorio.dev661033.app1068312;

final class TrackInfoDialogListener implements ReviewDialog.DialogListener
{
	final Audio621621 owner;
	final AudioItem audioItem;
	TrackInfoDialogListener(final Audio621621 owner,	
				final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	@Override
	public final void onResult(ReviewResult info) {
		// Forwards the review result together with the item it belongs to.
		Audio621621.access$2900(owner, audioItem, info);
	}
	@Override
	public final void onDialogClosed(String ratingToSend, int reviewTypeId) {
		// Only review type ids -3 and -1 store the rating. Any other id leaves the owner's pending
		// rating unchanged.
		if ((reviewTypeId == -3) ||
			(reviewTypeId == -1)) {
			owner.ratingToSend = ratingToSend;
		}
	}
}
