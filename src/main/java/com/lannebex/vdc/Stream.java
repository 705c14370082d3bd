/*
 * Represents one monitored stream, identified by an integer handle, and turns player and loader
 * callbacks into queued events. Most calls pass unchanged to per-stream helpers (playback, data
 * load, metadata, error handler, heartbeat), and each helper is given this Stream when the
 * constructor builds it. Heartbeat calls flush the accumulated error count and the bitrate and
 * frame-rate averages into events on the shared EventQueue. The rate averages are cleared after
 * they are read, so the next heartbeat starts from fresh samples. Every event is tagged with the
 * four registers from getRegisters, which depend on whether an assetised session is active and on
 * the current media type.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lannebex.vdc.BatteryUtils.OnChangeBatteryLevelListener;
import com.lannebex.vdc.HeadsetUtils.OnChangeHeadsetStatusListener;
import com.lannebex.vdc.Monitor.DeliveryType;
import com.lannebex.vdc.Monitor.GenericAttributeKey;
import com.lannebex.vdc.Monitor.MediaType;
import com.lannebex.vdc.Monitor.Status;
import com.lannebex.vdc.VolumeUtils.OnChangeVolumeLevelListener;

import java.util.Map;

final class Stream {
	private static final String TAG = "Stream";
	private Context context;
	protected final int streamHandle;
	protected Boolean downloading;
	protected Configuration configuration;
	protected Profile profile;
	protected StreamPlayback playback;
	protected StreamDataLoad dataLoad;
	protected StreamMetadata metadata;
	protected StreamErrorHandler errorHandler;
	protected Heartbeat heartbeat;

	/**
	 * Offset attached to the event built in genericAttributesChange, and reset to 0 by
	 * setAgentDefaultValues; the other methods pass their own offset parameter instead.
	 */
	long offset = 0;

	/**
	 * The helpers are built last, after the handle, configuration and profile are assigned, and
	 * each receives a reference to this Stream.
	 */
	public Stream(Context context, int streamHandle,
			Monitor.StreamFunction streamFunction,
			Configuration configuration, Profile profile) {
		super();
		this.context = context;
		this.streamHandle = streamHandle;
		this.downloading = false;
		this.configuration = configuration;
		this.profile = profile;
		playback = new StreamPlayback(context, Stream.this);
		dataLoad = new StreamDataLoad(context, Stream.this);
		metadata = new StreamMetadata(context, Stream.this);
		errorHandler = new StreamErrorHandler(context, Stream.this);
		heartbeat = new Heartbeat(context, Stream.this);
		
	}

	/**
	 * Handles -1 and 0 always take the primary heartbeat path, whatever the session state. Any
	 * other handle sends a non-primary heartbeat only while an assetised session is active. For
	 * example, handle 3 with no active session returns false and emits nothing.
	 */
	boolean heartbeatUpdate() {
		boolean isHeartbeatUpdated = false;
		if (streamHandle == -1 || streamHandle == 0) {
				isHeartbeatUpdated = true;
				callHeartbeat(true);
		} else if (playback.isAssetisedSessionActive()) {
			isHeartbeatUpdated = true;
			callHeartbeat(false);
		}
		return isHeartbeatUpdated;
	}

	/**
	 * Forwards the heartbeat first. Only while playback.playing is set does it then queue up to
	 * three events: error count, bitrate averages and frame-rate averages.
	 */
	private void callHeartbeat(boolean primary) {
		heartbeat.heartbeatUpdate(context, primary);
		if (playback.playing) {
			/*
			 * media_error
			 */
			if (errorHandler.totalErrorCount > 0 && playback.mediaType != null) {
				switch (playback.mediaType) {
				case LINEAR_CHANNEL:
					EventQueue.getInstance().add(
							EventsFactory.create(context, configuration,
									165,
									System.currentTimeMillis(),
									new long[] { errorHandler.totalErrorCount },
									getRegisters()));
					break;
					
				case BROADCAST_CHANNEL:
					EventQueue.getInstance().add(
							EventsFactory.create(context, configuration,
									165,
									System.currentTimeMillis(),
									new long[] { errorHandler.totalErrorCount },
									getRegisters()));
					break;
				case ON_DEMAND:
					EventQueue.getInstance().add(
							EventsFactory.create(context, configuration,
									256,
									System.currentTimeMillis(),
									new long[] { errorHandler.totalErrorCount },
									getRegisters()));
					
                	break;
				case PVR:
					EventQueue.getInstance().add(
							EventsFactory.create(context, configuration,
									402,
									System.currentTimeMillis(),
									new long[] { errorHandler.totalErrorCount },
									getRegisters()));
					
                	break;
				case NETWORK_PVR:
					EventQueue.getInstance().add(
							EventsFactory.create(context, configuration,
									256,
									System.currentTimeMillis(),
									new long[] { errorHandler.totalErrorCount },
									getRegisters()));
					
                	break;
				default:
					EventQueue.getInstance().add(
							EventsFactory.create(context, configuration,
									165,
									System.currentTimeMillis(),
									new long[] { errorHandler.totalErrorCount },
									getRegisters()));
				}
			}
			
			/*
			 * bitrate event
			 */
			if (!Rate.isEmpty(playback.indicatedAudioBitAverageRate,
					playback.observedAudioBitAverageRate,
					playback.indicatedVideoBitAverageRate,
					playback.observedVideoBitAverageRate)) {
				long avgMinIndicatedAudioBitrate = playback.indicatedAudioBitAverageRate.getAverageTimesThou();
				long avgObservedAudioBitrate = playback.observedAudioBitAverageRate.getAverageTimesThou();
				long avgMinIndicatedVideoBitrate = playback.indicatedVideoBitAverageRate.getAverageTimesThou();
				long avgObservedVideoBitrate = playback.observedVideoBitAverageRate.getAverageTimesThou();

				playback.indicatedAudioBitAverageRate.clear();
				playback.observedAudioBitAverageRate.clear();
				playback.indicatedVideoBitAverageRate.clear();
				playback.observedVideoBitAverageRate.clear();

				// Values are ordered indicated audio, observed audio, indicated video, observed
				// video, each scaled by getAverageTimesThou.
				EventQueue.getInstance().add(
						EventsFactory.create(context, configuration,
								326, System.currentTimeMillis(), new long[] { avgMinIndicatedAudioBitrate,
										avgObservedAudioBitrate, avgMinIndicatedVideoBitrate, avgObservedVideoBitrate }, getRegisters()));
			}

			/*
			 * Frame rate
			 */
			if (!Rate.isEmpty(playback.indicatedFrameAverageRate,
					playback.observedFrameAverageRate)) {
				// Frame rates use the plain getAverage, unlike the bitrates above.
				long minIndicatedFrameRate = playback.indicatedFrameAverageRate.getAverage();
				long observedFrameRate = playback.observedFrameAverageRate.getAverage();

				playback.indicatedFrameAverageRate.clear();
				playback.observedFrameAverageRate.clear();

				// The array puts the observed frame rate before the indicated one, the reverse of
				// the local declarations above.
				EventQueue.getInstance().add(
						EventsFactory.create(context, configuration,
								327, System.currentTimeMillis(), new long[] { observedFrameRate,
										minIndicatedFrameRate }, getRegisters()));
			}

		}
	}

	/**
	 * The data-load methods pass their arguments unchanged to StreamDataLoad and return its
	 * Status.
	 */
	Status dataLoadStarting(final Monitor.IdentifiedType identifiedType, final String identifier, final Monitor.MediaType mediaType,
			final String recordingId, final Map<GenericAttributeKey, String> genericAttributes, final long offset) {
		return dataLoad.dataLoadStarting(identifiedType, identifier, mediaType,
				recordingId, genericAttributes, offset);
	}

	Status dataLoadComplete(final long offset) {
		return dataLoad.dataLoadComplete(offset);
	}

	Status dataLoadServer(final String sourceAddress, final String destinationAddress,
			final long offset) {
		return dataLoad.dataLoadServer(sourceAddress, destinationAddress, offset);
	}

	Status dataLoadError(Monitor.LoadErrorType type,
			long reason, long offset) {
		return dataLoad.dataLoadError(type, reason, offset);
	}

	/**
	 * From here the playback methods pass their arguments unchanged to StreamPlayback and return
	 * its Status.
	 */
	Status playbackProgress(final long currentTimeMs,
			final long timeMs, final long expectedPlayTime,
			final long indicatedAudioBitrate,
			final long observedAudioBitrate,
			final long indicatedVideoBitrate,
			final long observedVideoBitrate,
			final Monitor.StreamType streamType,
			final long indicatedFrameRate,
			final long observedFrameRate, final long offset) {
		return playback.playbackProgress(currentTimeMs, timeMs,
				expectedPlayTime, indicatedAudioBitrate,
				observedAudioBitrate, indicatedVideoBitrate,
				observedVideoBitrate, streamType,
				indicatedFrameRate, observedFrameRate,
				offset);
	}

	Status playbackRequest(final long timeMs,
			final Monitor.IdentifiedType identifiedType,
			final String identifier, final DeliveryType deliveryType,
			final Monitor.MediaType mediaType,
			final Monitor.StreamType streamType,
			final Monitor.StartCause startCause, final String recordingId,
			final String consumptionMethod,
			final Map<GenericAttributeKey, String> genericAttributes,
			final Map<String, String> metadata, final long offset) {
		return playback.playbackRequest(timeMs, identifiedType, identifier,
				deliveryType, mediaType, streamType, startCause, recordingId,
				consumptionMethod, genericAttributes, metadata, offset);

	}

	public Status playbackConsumptionMethodChange(final long timeMs,
			final String consumptionMethod, long offset) {
		return playback.playbackConsumptionMethodChange(timeMs,
				consumptionMethod, offset);
	}

	Status playbackStartedAudio(final long timeMs, final long playTimeMs,
			final String language, final long offset) {
		return playback.playbackStartedAudio(timeMs, playTimeMs, language,
				offset);
	}

	Status playbackStartedVideo(final long timeMs,
			final long playTimeMs,
			final int videoWidth, final int videoHeight,
			final long offset) {
		return playback.playbackStartedVideo(timeMs, playTimeMs,
				videoWidth, videoHeight, offset);
	}

	Status playbackMetadataChange(final long timeMs,
			final Map<String, String> metadata) {
		return playback.playbackMetadataChange(timeMs, metadata);
	}

	Status playbackStopRequested(final long offset) {
		return playback.playbackStopRequested(offset);
	}

	Status playbackStopped(final long timeMs,
			final long playTime, final Monitor.EndCause endCause,
			final long offset) {
		return playback.playbackStopped(timeMs, playTime, endCause,
				offset);
	}

	Status playbackErrorReport(final int reason,
			final Monitor.StreamType streamType,
			final Monitor.PlaybackErrorType errorType,
			final int count, final long offset) {
		return playback.playbackErrorReport(reason, streamType, errorType,
				count, offset);
	}

	Status playbackPaused(final long timeMs, long playTime, long offset) {
		return playback.playbackPaused(timeMs, playTime, offset);
	}

	Status playbackResumed(final long timeMs, long playTime, long offset) {
		return playback.playbackResumed(timeMs, playTime, offset);
	}

	Status playbackResumedAudio(final long timeMs, final long playTime, 
			final long offset) {
		return playback.playbackResumedAudio(timeMs, playTime, offset);
	}

	Status playbackResumedVideo(final long timeMs, final long playTime, 
			final long offset) {
		return playback.playbackResumedVideo(timeMs, playTime, offset);
	}

	Status playbackSeek(final long timeMs, long playTime, long offset) {
		return playback.playbackSeek(timeMs, playTime, offset);
	}

	Status playbackResolutionChange(final long timeMs,
			final int videoWidth, final int videoHeight, long offset) {
		return playback.playbackResolutionChange(timeMs, videoWidth,
				videoHeight, offset);
	}

	Status playbackLanguageChange(final long timeMs,
			final String language, long offset) {
		return playback.playbackLanguageChange(timeMs, language, offset);
	}

	/**
	 * Validates the expiry and converts it with MonitorUtils.toUnsignedInteger. It then marks the
	 * assetised session active even when already playing, so later heartbeats and registers take
	 * the session path. Invalid input is logged and returns ERROR with no state change. The offset
	 * parameter shadows the field.
	 */
	Status contentReadyToPlay(final long expiryTimeSecs, long offset) {
		Status status = Status.ERROR;
		if (InputValidator.contentReadyToPlay(expiryTimeSecs)) {
			final long time = MonitorUtils.toUnsignedInteger(expiryTimeSecs);
			playback.setAssetisedSessionActive(true);

			// The content-ready event is queued only when playback is not running. It carries the
			// last playback time, the converted expiry and the recording id hash.
			if (!playback.playing) {
				MonitorLog.info(context, configuration,
						"Event add: content_ready_to_play",
						"expiry_time_secs=" + time);
				// getRegisters runs after setAssetisedSessionActive(true), so this event already
				// carries the session registers rather than the all -1 idle set.
				EventQueue.getInstance().add(
						EventsFactory.create(context, configuration,
								480,
								System.currentTimeMillis(),
								new long[] { playback.getLastPlaybackTime(),
										time, dataLoad.getRecordingIdHash() },
								getRegisters(), offset));
			}
			status = Status.OK;
		} else {
			MonitorLog.methodErrorCall(MonitorLog.getMethodName(),
					"expiryTimeSecs:" + expiryTimeSecs);
		}
		return status;
	}

	/**
	 * Accepts entries keyed either by GenericAttributeKey or by the key's string form, and checks
	 * the enum key first. For each key found, it hashes the value, queues an event with the hash
	 * and the key's numeric value, and sends the raw value with that hash to NetworkManager. The
	 * loop walks the enum's values, so each key is handled at most once even when both forms are
	 * present.
	 */
	Status genericAttributesChange(Map<GenericAttributeKey, String> genericAttributes) {
		Status status = Status.ERROR;
		if (InputValidator.genericAttributesChange(genericAttributes)) {
			status = Status.OK;
			for (GenericAttributeKey key : GenericAttributeKey.values()) {
				String stringKey = String.valueOf(key);
				if (genericAttributes.containsKey(key) || genericAttributes.containsKey(stringKey)) {
					String stringValue = "";
					if (genericAttributes.containsKey(key)) {
						// String.valueOf turns a null value into the text "null", which is then
						// hashed and sent like any other value.
						stringValue = String.valueOf(genericAttributes.get(key));
					} else {
						stringValue = String.valueOf(genericAttributes.get(stringKey));
					}
					try {
						// If this throws IllegalArgumentException, it is only logged and the loop
						// goes on to the next key; the returned status stays OK.
						int intKey = Monitor.GenericAttributeKey.valueOf(
								stringKey).getValue();
						long hashValue = MonitorUtils
								.getFNVHashByModule(stringValue);
						EventQueue
								.getInstance()
								.add(EventsFactory.create(context,
										configuration,
										420,
										System.currentTimeMillis(),
										new long[] { hashValue, intKey },
										getRegisters(), offset));
						NetworkManager.sendContent(context,
								1,
								hashValue, stringValue);
					} catch (IllegalArgumentException iae) {
						Log.w(TAG,
								"genericAttribute has unsupported key");
					}

				}
			}
		} else {
			MonitorLog.methodErrorCall(MonitorLog.getMethodName(),
					"genericAttributes: null or has wrong key");
		}
		return status;
	}

	/**
	 * Returns the empty string for null or empty input. The key and IV are read as hex strings
	 * from the configuration. If building AESCryptoUtils or encoding throws, the error is logged
	 * and the empty string is returned, and the info log below still runs with that empty result.
	 */
	String encode(String stringToEncrypt) {
		String encode = "";
		if (!TextUtils.isEmpty(stringToEncrypt)) {
			byte[] encryptKey = AESCryptoUtils
					.hexStringToByteArray(configuration.get("encrypt_key"));
			byte[] encryptIV = AESCryptoUtils
					.hexStringToByteArray(configuration.get("encrypt_iv"));
			try {
				encode = new AESCryptoUtils(encryptKey, encryptIV)
						.encode(stringToEncrypt);
			} catch (Exception e) {
				Log.e(TAG, "Error constructing AESCryptoUtils");
			}

			MonitorLog.info(context, configuration, "encode",
					"encoded_string=" + encode);
		}
		return encode;
	}

	/**
	 * Resets the playback, error handler, metadata and data-load state and the offset field. The
	 * heartbeat helper, handle, configuration and profile are left unchanged.
	 */
	void setAgentDefaultValues() {
		playback.resetVariables();
		errorHandler.resetVariables();
		metadata.resetVariables();
		dataLoad.resetVariables();
		offset = 0;
	}

	Map<Long, Boolean> getSentMetadataMap() {
		return metadata.getSentMetadataMap();
	}

	/**
	 * Builds the four registers attached to events: a content slot, a recording slot, the media
	 * type value and the stream handle. Without an assetised session, every slot is -1 except the
	 * media type, which is IDLE, so even the handle is not reported.
	 */
	long[] getRegisters() {
		long[] registers = null;

		if (!playback.isAssetisedSessionActive()) {
			registers = new long[] {
					// asset ID
					-1,
					// Recording ID
					-1,
					// The media type of the asset
					MediaType.IDLE.getValue(),
					// Id of the stream 
					-1 };
		} else {
			if (playback.mediaType != null) {
				// Which slot holds playback.getContentId() depends on the media type: linear, PVR
				// and network PVR use the first slot, on-demand the second, and broadcast both.
				// For example, an on-demand stream with content id 42 and handle 5 yields {-1, 42,
				// ON_DEMAND value, 5}.
				switch (playback.mediaType) {
				case LINEAR_CHANNEL:
					registers = new long[] {
							// Channel ID
							playback.getContentId(),
							// Recording ID
							-1,
							// The media type of the asset
							playback.mediaType.getValue(),
							// Id of the stream
							streamHandle };
					break;
				case BROADCAST_CHANNEL:
					registers = new long[] {
							// Channel ID
							playback.getContentId(),
							// Channel ID
							playback.getContentId(),
							// The media type of the asset
							playback.mediaType.getValue(),
							// Id of the stream
							streamHandle };
					break;
				case ON_DEMAND:
					registers = new long[] {
							// asset ID
							-1,
							// Recording ID
							playback.getContentId(),
							// The media type of the asset
							playback.mediaType.getValue(),
							// Id of the stream
							streamHandle };
					break;
				case PVR:
					registers = new long[] {
							// asset ID
							playback.getContentId(),
							// Recording ID
							-1,
							// The media type of the asset
							playback.mediaType.getValue(),
							// Id of the stream
							streamHandle };
					break;
				case NETWORK_PVR:
					registers = new long[] {
							// asset ID
							playback.getContentId(),
							// Recording ID
							-1,
							// The media type of the asset
							playback.mediaType.getValue(),
							// Id of the stream
							streamHandle };
					break;
				// IDLE and unmatched types keep the handle but set both id slots to -1. The
				// default case reports the IDLE value rather than the actual type.
				case IDLE:
					registers = new long[] {
							// asset ID
							-1,
							// Recording ID
							-1,
							// The media type of the asset
							playback.mediaType.getValue(),
							// Id of the stream
							streamHandle };
					break;
				default:
					registers = new long[] {
							// asset ID
							-1,
							// Recording ID
							-1,
							// The media type of the asset
							MediaType.IDLE.getValue(),
							// Id of the stream
							streamHandle };
					break;
				}
			} else {
				// With an active session but no media type yet, the content id fills both id slots
				// and IDLE is reported as the media type.
				registers = new long[] {
						// First Register is the channel Id or VOD assetHash (UINT64)
						playback.getContentId(),
						// Second Register is the recordingIdHash (UINT64)
						playback.getContentId(),
						// Third register is the media type (UINT64)
						MediaType.IDLE.getValue(),
						// Id of the stream
						streamHandle };
			}
		}

		return registers;
	}
	
	/**
	 * Registers four device listeners: battery level, wired headset, Bluetooth headset and volume.
	 * Every change, whatever its level or plug state, only asks MonitorAgent to add a device
	 * status event; the reported value itself is not used here.
	 */
	void addBatteryHeadsetAndVolumeListeners() {
		BatteryUtils.getInstance().getBatteryLevelChanges(context,
				new OnChangeBatteryLevelListener() {

					@Override
					public void onLevelChanged(int level) {
						MonitorAgent.getInstance().addDeviceStatusEvent(
								context, false);
					}

				}, false);

		HeadsetUtils.getInstance().getHeadsetStatusChanges(context,
				new OnChangeHeadsetStatusListener() {

					@Override
					public void onStatusChanged(boolean isHeadsetPlugged) {
						MonitorAgent.getInstance().addDeviceStatusEvent(
								context, false);
					}
				}, false);

		HeadsetUtils.getInstance().getHeadsetBluetoothStatusChanges(context,
				new OnChangeHeadsetStatusListener() {
					@Override
					public void onStatusChanged(boolean isHeadsetPlugged) {
						MonitorAgent.getInstance().addDeviceStatusEvent(
								context, false);
					}
				}, false);

		VolumeUtils.getInstance().getVolumeLevelChanges(context,
				new OnChangeVolumeLevelListener() {
					@Override
					public void onLevelChanged(int level) {
						MonitorAgent.getInstance().addDeviceStatusEvent(
								context, false);
					}
				});
	}

	/**
	 * Removes listeners by context through each utility singleton; both headset listeners go
	 * through the single HeadsetUtils.unregisterListeners call.
	 */
	void removeBatteryAndVolumeListeners() {
		BatteryUtils.getInstance().unregisterListener(context);
		HeadsetUtils.getInstance().unregisterListeners(context);
		VolumeUtils.getInstance().unregisterListener(context);
	}
	
	/**
	 * Hands this stream's handle back to MonitorAgent; the helpers and fields of this object are
	 * not touched.
	 */
	void freeStream() {
		MonitorAgent.getInstance().freeStreamHandle(streamHandle);
	}
}
