/*
 * Maps every message type to a field schema built once in a static block, and checks a message's
 * decoded data map against the schema for its type. Small validators are created first and shared.
 * They are combined into map validators for nested objects such as players and player states, and
 * wrapped in list validators where a message carries several of them. Enum codes are checked by
 * rules that accept an int only when the matching fromCode lookup finds a constant.
 */
package com.pelverix.android.tabler.net;

import com.pelverix.android.tournament2.PlayerState;
import com.pelverix.android.tournament2.PlayerType;
import com.pelverix.android.tournament2.ReleaseReason;
import com.pelverix.android.validation.ByteArrayValidator;
import com.pelverix.android.validation.IntegerValidator;
import com.pelverix.android.validation.RestrictedIntegerValidator;
import com.pelverix.android.validation.ListValidator;
import com.pelverix.android.validation.MapValidator;
import com.pelverix.android.validation.OptionalValidator;
import com.pelverix.android.validation.ScoreValidator;
import com.pelverix.android.validation.StringValidator;
import com.pelverix.android.validation.ValidationError;

import java.util.HashMap;
import java.util.Map;

final class MessageSchemas
{
	/**
	 * Filled only in the static initializer; after class loading it is only read, by validate.
	 */
	private static final Map<MessageType, MapValidator> VALIDATORS;
	
	static
	{
		VALIDATORS = new HashMap<MessageType, MapValidator>();
		
		//common validators
		StringValidator stringNotEmpty = new StringValidator(1);
		// Built with null where stringNotEmpty gets 1; fields such as displayName, roomGuId and
		// eventName use this one.
		StringValidator stringValidator = new StringValidator(null);
		IntegerValidator intValidator = new IntegerValidator();
		ScoreValidator scoreValidator = new ScoreValidator();
		ByteArrayValidator byteArrayValidator = new ByteArrayValidator();
		// These two wrappers are shared by the four UDP host and port fields of a player; the
		// other optional fields each build their own wrapper.
		OptionalValidator optionalStringValidator = new OptionalValidator(stringValidator);
		OptionalValidator optionalIntValidator = new OptionalValidator(intValidator);
		// One empty schema instance serves RoomLockCanceled, GameStarted and HeartBeat.
		MapValidator emptyMapValidator = new MapValidator();
		
		// Accepts an int only if Platform.fromCode maps it to a constant, so an unknown platform
		// code fails validation; the other rules below follow the same pattern with their own
		// enum.
		RestrictedIntegerValidator.ValueRule platformRule = new RestrictedIntegerValidator.ValueRule("PlatformValidator") {
			@Override
		    public boolean isAllowed(int value) {
		    	Platform converted = Platform.fromCode(value);
		    	return converted != null;
		    }
		};
		
		RestrictedIntegerValidator.ValueRule playerTypeRule = new RestrictedIntegerValidator.ValueRule("PlayerTypeValidator") {
			@Override
		    public boolean isAllowed(int value) {
		    	PlayerType converted = PlayerType.fromCode(value);
		    	return converted != null;
		    }
		};
		RestrictedIntegerValidator playerTypeValidator = new RestrictedIntegerValidator(playerTypeRule);
		
		// Player schema reused by the players list of RoomDetails, the single player of RoomUpdate
		// and the results list of GameFinished, so changing a field here changes all three
		// messages.
		MapValidator playerValidator = new MapValidator()
			.addField("userId", stringNotEmpty)
			.addField("type", playerTypeValidator)
			.addField("displayName", stringValidator)
			.addField("imageUrl", stringValidator)
			.addField("countryCode", stringValidator)
			.addField("xp", intValidator)
			.addField("level", intValidator)
			.addField("magic", intValidator)
			.addField("publicUdpHost",optionalStringValidator)
			.addField("publicUdpPort",optionalIntValidator)
			.addField("privateUdpHost",optionalStringValidator)
			.addField("privateUdpPort",optionalIntValidator);
		
		RestrictedIntegerValidator.ValueRule playerStateRule = new RestrictedIntegerValidator.ValueRule("PlayerStateValidator") {
			@Override
		    public boolean isAllowed(int value) {
		    	PlayerState converted = PlayerState.fromCode(value);
		    	return converted != null;
		    }
		};
		RestrictedIntegerValidator playerStateValidator = new RestrictedIntegerValidator(playerStateRule);
		// Schema for each entry of the RoomPulse playerState list; score is wrapped in its own
		// optional validator.
		MapValidator playerStateMapValidator = new MapValidator()
			.addField("userId", stringValidator)
			.addField("state",playerStateValidator)
			.addField("score",new OptionalValidator(scoreValidator));
		
		
		ListValidator playerListValidator = new ListValidator(playerValidator);
		
		// userId and deviceId use the non-empty string validator, and platform must be a known
		// Platform code.
		VALIDATORS.put(MessageType.Connect, new MapValidator()
			.addField("userId", stringNotEmpty)
			.addField("platform", new RestrictedIntegerValidator(platformRule))
			.addField("gameId", intValidator)
			.addField("buildNumber", intValidator)
			.addField("deviceId",stringNotEmpty)
			.addField("tournamentId", intValidator)
			.addField("matchId", new OptionalValidator(intValidator)));
		
		VALIDATORS.put(MessageType.RoomDetails, new MapValidator()
			.addField("roomGuId", stringValidator)
			.addField("magic", intValidator)
			.addField("players", playerListValidator));
		
		// Accepts exactly the RoomUpdateType codes 0, 1 and 2.
		RestrictedIntegerValidator.ValueRule roomUpdateRule = new RestrictedIntegerValidator.ValueRule("UpdateTypeValidator") {
			@Override
		    public boolean isAllowed(int value) {
		    	RoomUpdateType converted = RoomUpdateType.fromCode(value);
		    	return converted != null;
		    }
		};
		
		VALIDATORS.put(MessageType.RoomUpdate, new MapValidator()
			.addField("updateType", new RestrictedIntegerValidator(roomUpdateRule))
			.addField("player", playerValidator));
				
		VALIDATORS.put(MessageType.RoomLocked, new MapValidator()
			.addField("timeLeftMs", intValidator));
		
		VALIDATORS.put(MessageType.RoomLockCanceled, emptyMapValidator);
		
		VALIDATORS.put(MessageType.RandomSeedSet, new MapValidator()
			.addField("seed", intValidator));

		VALIDATORS.put(MessageType.GameStarted, emptyMapValidator);
		
		VALIDATORS.put(MessageType.UserTCPBroadcast, new MapValidator()
			.addField("userId", stringValidator)
			.addField("buffer", new OptionalValidator(byteArrayValidator)));

		VALIDATORS.put(MessageType.ScoreUpdate, new MapValidator()
			.addField("score", scoreValidator));
		
		// Accepts only the RecordingCommandType codes 0 to 4; for example 5 makes fromCode return
		// null and is rejected.
		RestrictedIntegerValidator.ValueRule recordingRule = new RestrictedIntegerValidator.ValueRule("RecordingCommandTypeValidator") {
			@Override
		    public boolean isAllowed(int value) {
		    	RecordingCommandType converted = RecordingCommandType.fromCode(value);
		    	return converted != null;
		    }
		};
		VALIDATORS.put(MessageType.RecordingControl, new MapValidator()
			.addField("type", new RestrictedIntegerValidator(recordingRule))
			.addField("recordingUserId", stringValidator)
			.addField("delta", new OptionalValidator(scoreValidator)));

		VALIDATORS.put(MessageType.RoomPulse, new MapValidator()
			.addField("playerState", new ListValidator(playerStateMapValidator)));
		
		// The reason field is checked with the same rule as a player state code.
		VALIDATORS.put(MessageType.UserFinishedPlaying, new MapValidator()
			.addField("reason", playerStateValidator));		
		
		RestrictedIntegerValidator.ValueRule syncEventFiredRule = new RestrictedIntegerValidator.ValueRule("SyncEventFireReasonValidator") {
			@Override
		    public boolean isAllowed(int value) {
		    	ReleaseReason converted = ReleaseReason.fromCode(value);
		    	return converted != null;
		    }
		};
		VALIDATORS.put(MessageType.SyncEventFired, new MapValidator()
			.addField("eventName", stringValidator)
			.addField("reason",  new RestrictedIntegerValidator(syncEventFiredRule)));
		
		VALIDATORS.put(MessageType.SyncEventAck, new MapValidator()
			.addField("eventName", stringValidator));
		
		VALIDATORS.put(MessageType.SyncEventRegister, new MapValidator()
			.addField("eventName", stringValidator)
			.addField("timeoutMs",intValidator));
		
		VALIDATORS.put(MessageType.GameFinished, new MapValidator()
			.addField("results",playerListValidator));
		
		VALIDATORS.put(MessageType.Error, new MapValidator()
			.addField("errorCode",intValidator));
		
		VALIDATORS.put(MessageType.HeartBeat, emptyMapValidator);
	}

	/**
	 * Checks if a given message is valid based on its type.
	 * @param message
	 * @throws ValidationError
	 */
	public static void validate(TablerMessage message) throws ValidationError
	{
		// Every MessageType constant has a put in the static block, so this returns null only for
		// a null type or for a constant added to the enum without a matching put.
		final MapValidator messageValidator = VALIDATORS.get(message.getType());

		//Ignore not understood messages and simply return without checking anything...
		if (messageValidator == null)
		{
			// Such messages are accepted without any check.
			return;
		}
		
		// validate does not catch ValidationError, so a failing field reaches the caller.
		messageValidator.validate(message.getData());
	}
}
