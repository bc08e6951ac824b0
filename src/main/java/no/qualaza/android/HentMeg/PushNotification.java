/*
 * Maps push notification type keys to string resource ids for their messages. fromString matches a
 * key case-insensitively and returns UNDEFINED for an unknown key; a null value also gets
 * UNDEFINED, since equalsIgnoreCase(null) is false.
 */
package no.qualaza.android.HentMeg;

public enum PushNotification {
	INSERTAGREEMENT("Insert", R.string.insert), PASSENGERISACCEPTED (
			"PassengerIsAccepted", R.string.passengerisaccepted), WAITING (
			"Waiting", R.string.waiting), DRIVERWASABANDONED (
			"DriverWasAbandoned", R.string.driverwasabandoned), PASSENGERWASABANDONED (
			"PassengerWasAbandoned", R.string.passengerwasabandoned), DRIVERWASDECLINED (
			"DriverWasDeclined", R.string.driverwasdeclined), STATECHANGED (
			"StateChanged", R.string.statechanged), PASSENGERWASDECLINED (
			"PassengerWasDeclined", R.string.passengerwasdeclined), UNDEFINED (
			"Undefined", R.string.undefined);

	/**
	 * Matched against incoming type strings by fromString.
	 */
	private final String key;
	private final int messageId;

	PushNotification(String key, int id) {
		this.key = key;
		this.messageId = id;
	}

	public static PushNotification fromString(String value) {
		for (PushNotification pushState : PushNotification.values()) {
			if (pushState.key.equalsIgnoreCase(value))
				return pushState;
		}
		return UNDEFINED;
	}

	public String getKey() {
		return this.key;
	}

	public int getMessageId() {
		return messageId;
	}

}
