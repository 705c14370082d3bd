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

	long offset = 0;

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

	private void callHeartbeat(boolean offline) {
		heartbeat.heartbeatUpdate(context, offline);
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
				long minIndicatedFrameRate = playback.indicatedFrameAverageRate.getAverage();
				long observedFrameRate = playback.observedFrameAverageRate.getAverage();

				playback.indicatedFrameAverageRate.clear();
				playback.observedFrameAverageRate.clear();

				EventQueue.getInstance().add(
						EventsFactory.create(context, configuration,
								327, System.currentTimeMillis(), new long[] { observedFrameRate,
										minIndicatedFrameRate }, getRegisters()));
			}

		}
	}

	Status dataLoadStarting(final Monitor.IdentifiedType identifiedType, final String recordingId, final Monitor.MediaType mediaType,
			final String sourceDomain, final Map<GenericAttributeKey, String> serverIds, final long timeout) {
		return dataLoad.dataLoadStarting(identifiedType, recordingId, mediaType,
				sourceDomain, serverIds, timeout);
	}

	Status dataLoadComplete(final long recordingIdHash) {
		return dataLoad.dataLoadComplete(recordingIdHash);
	}

	Status dataLoadServer(final String name, final String ipAddress,
			final long port) {
		return dataLoad.dataLoadServer(name, ipAddress, port);
	}

	Status dataLoadError(Monitor.LoadErrorType errorCode,
			long totalBytesLoaded, long duration) {
		return dataLoad.dataLoadError(errorCode, totalBytesLoaded, duration);
	}

	Status playbackProgress(final long playbackTime,
			final long audioBufferLength, final long videoBufferLength,
			final long runningAverageFrameRate,
			final long decodedVideoFrameCount,
			final long renderedVideoFrameCount,
			final long droppedVideoFrameCount,
			final Monitor.StreamType streamType,
			final long indicatedAudioBitrate,
			final long indicatedVideoBitrate, final long indicatedFrameRate) {
		return playback.playbackProgress(playbackTime, audioBufferLength,
				videoBufferLength, runningAverageFrameRate,
				decodedVideoFrameCount, renderedVideoFrameCount,
				droppedVideoFrameCount, streamType,
				indicatedAudioBitrate, indicatedVideoBitrate,
				indicatedFrameRate);
	}

	Status playbackRequest(final long contentId,
			final Monitor.IdentifiedType identifiedType,
			final String recordingId, final DeliveryType deliveryType,
			final Monitor.MediaType mediaType,
			final Monitor.StreamType streamType,
			final Monitor.StartCause startCause, final String cdn,
			final String assetTitle,
			final Map<GenericAttributeKey, String> attributes,
			final Map<String, String> sessionAttributes, final long playbackTime) {
		return playback.playbackRequest(contentId, identifiedType, recordingId,
				deliveryType, mediaType, streamType, startCause, cdn,
				assetTitle, attributes, sessionAttributes, playbackTime);

	}

	public Status playbackConsumptionMethodChange(final long playbackTime,
			final String consumptionMethod, long playbackPosition) {
		return playback.playbackConsumptionMethodChange(playbackTime,
				consumptionMethod, playbackPosition);
	}

	Status playbackStartedAudio(final long playbackTime, final long bitrate,
			final String sampleRate, final long channelCount) {
		return playback.playbackStartedAudio(playbackTime, bitrate, sampleRate,
				channelCount);
	}

	Status playbackStartedVideo(final long playbackTime,
			final long bitrate,
			final int videoWidth, final int videoHeight,
			final long playbackPosition) {
		return playback.playbackStartedVideo(playbackTime, bitrate,
				videoWidth, videoHeight, playbackPosition);
	}

	Status playbackMetadataChange(final long playbackTime,
			final Map<String, String> sessionAttributes) {
		return playback.playbackMetadataChange(playbackTime, sessionAttributes);
	}

	Status playbackStopRequested(final long playPosition) {
		return playback.playbackStopRequested(playPosition);
	}

	Status playbackStopped(final long playbackTime,
			final long bookmarkPosition, final Monitor.EndCause endCause,
			final long assetPosition) {
		return playback.playbackStopped(playbackTime, bookmarkPosition, endCause,
				assetPosition);
	}

	Status playbackErrorReport(final int errorCode,
			final Monitor.StreamType streamType,
			final Monitor.PlaybackErrorType errorType,
			final int severity, final long playPosition) {
		return playback.playbackErrorReport(errorCode, streamType, errorType,
				severity, playPosition);
	}

	Status playbackPaused(final long playbackTime, long playbackPosition, long bookmarkPosition) {
		return playback.playbackPaused(playbackTime, playbackPosition, bookmarkPosition);
	}

	Status playbackResumed(final long playbackTime, long playbackPosition, long bookmarkPosition) {
		return playback.playbackResumed(playbackTime, playbackPosition, bookmarkPosition);
	}

	Status playbackResumedAudio(final long playbackTime, final long playbackPosition, 
			final long bookmarkPosition) {
		return playback.playbackResumedAudio(playbackTime, playbackPosition, bookmarkPosition);
	}

	Status playbackResumedVideo(final long playbackTime, final long playbackPosition, 
			final long bookmarkPosition) {
		return playback.playbackResumedVideo(playbackTime, playbackPosition, bookmarkPosition);
	}

	Status playbackSeek(final long playbackTime, long playbackPosition, long seekPosition) {
		return playback.playbackSeek(playbackTime, playbackPosition, seekPosition);
	}

	Status playbackResolutionChange(final long playbackTime,
			final int videoWidth, final int videoHeight, long bookmarkPosition) {
		return playback.playbackResolutionChange(playbackTime, videoWidth,
				videoHeight, bookmarkPosition);
	}

	Status playbackLanguageChange(final long playbackTime,
			final String language, long bookmarkPosition) {
		return playback.playbackLanguageChange(playbackTime, language, bookmarkPosition);
	}

	Status contentReadyToPlay(final long expiryTimeSecs, long assetPosition) {
		Status status = Status.ERROR;
		if (InputValidator.contentReadyToPlay(expiryTimeSecs)) {
			final long time = MonitorUtils.toUnsignedInteger(expiryTimeSecs);
			playback.setAssetisedSessionActive(true);

			if (!playback.playing) {
				MonitorLog.info(context, configuration,
						"Event add: content_ready_to_play",
						"expiry_time_secs=" + time);
				EventQueue.getInstance().add(
						EventsFactory.create(context, configuration,
								480,
								System.currentTimeMillis(),
								new long[] { playback.getLastPlaybackTime(),
										time, dataLoad.getRecordingIdHash() },
								getRegisters(), assetPosition));
			}
			status = Status.OK;
		} else {
			MonitorLog.methodErrorCall(MonitorLog.getMethodName(),
					"expiryTimeSecs:" + expiryTimeSecs);
		}
		return status;
	}

	Status genericAttributesChange(Map<GenericAttributeKey, String> genericAttributes) {
		Status status = Status.ERROR;
		if (InputValidator.genericAttributesChange(genericAttributes)) {
			status = Status.OK;
			for (GenericAttributeKey key : GenericAttributeKey.values()) {
				String stringKey = String.valueOf(key);
				if (genericAttributes.containsKey(key) || genericAttributes.containsKey(stringKey)) {
					String stringValue = "";
					if (genericAttributes.containsKey(key)) {
						stringValue = String.valueOf(genericAttributes.get(key));
					} else {
						stringValue = String.valueOf(genericAttributes.get(stringKey));
					}
					try {
						int intKey = Monitor.GenericAttributeKey.valueOf(
								String.valueOf(stringKey)).getValue();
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
						android.util.Log.w(TAG,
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
				android.util.Log.e(TAG, "Error constructing AESCryptoUtils");
			}

			MonitorLog.info(context, configuration, "encode",
					"encoded_string=" + encode);
		}
		return encode;
	}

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

	void removeBatteryAndVolumeListeners() {
		BatteryUtils.getInstance().unregisterListener(context);
		HeadsetUtils.getInstance().unregisterListeners(context);
		VolumeUtils.getInstance().unregisterListener(context);
	}
	
	void freeStream() {
		MonitorAgent.getInstance().freeStreamHandle(streamHandle);
	}
}
