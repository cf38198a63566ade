/*
 * Bridges a Granules stream to an external NAADSM process that each worker launches on its first
 * execution. Each execute drains the streaming dataset "WORKER_DATA" plus the worker number and
 * routes events by content synopsis. Shared downstream data is forwarded to the process.
 * Checkpoint requests are buffered and sent ahead of the next downstream payload. Per-worker
 * messages restore, deactivate or feed the process. Outgoing bytes go through
 * JavaGenericComputation with an MD5 description. Replies return through handleMessage, which
 * publishes them upstream or splits off a checkpoint. The flags active and checkpointProcess and
 * the byte buffer are shared across these paths, and the methods that touch them are synchronized.
 */
package ds.granules.naadsm.portionaldynamicmerge;

import cgl.narada.event.NBEvent;
import cgl.narada.event.NBEventException;
import cgl.narada.service.ServiceException;

import ds.granules.bridge.JavaByteMessage;
import ds.granules.bridge.JavaGenericComputation;
import ds.granules.bridge.JavaMessageHandler;
import ds.granules.dataset.Dataset;
import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.MarshallingException;
import ds.granules.naadsm.portionaldynamicmerge.event.Checkpoint;
import ds.granules.naadsm.portionaldynamicmerge.event.EventType;
import ds.granules.naadsm.portionaldynamicmerge.event.EventTypeFactory;
import ds.granules.naadsm.portionaldynamicmerge.event.RequestForFTCheckpoint;
import ds.granules.naadsm.portionaldynamicmerge.event.Restore;
import ds.granules.naadsm.portionaldynamicmerge.event.StartNewDayEvent;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProcessingException;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;
import ds.granules.util.MD5Checksum;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class Worker extends MapReduceBase implements JavaMessageHandler {
	/**
	 * startSpare passes this object to startExecution, so replies from the launched process come
	 * back through handleMessage.
	 */
	JavaGenericComputation jc;
	/**
	 * Whether this worker feeds its process. It starts false, becomes true for worker 0 on first
	 * execution and on a restore, and becomes false when a checkpoint request reports inactive.
	 */
	private boolean active;
	private boolean finished;
	/**
	 * Marshalled checkpoint requests waiting to be sent ahead of the next downstream payload;
	 * downStreamProcess empties it after use.
	 */
	private byte[] buffer;
	FileWriter writer;
	BufferedWriter out;
	/**
	 * Set once a checkpoint request is buffered; tells handleMessage to split the next checkpoint
	 * reply, and is cleared after that split.
	 */
	boolean checkpointProcess;
	boolean started;
	String sysCommand;
	private Results exchangeResults;
	/**
	 * Always true as constructed, so the hex dumps below are not printed.
	 */
	private boolean silent;
	File output;

	public Worker() {
		setDomain("Generic");
		setVersionInformation(200);
		setOperationIdentifier("ABCDEFGHIJKLMN");
		this.started = false;
		this.finished = false;
		this.silent = true;
		this.active = false;
		this.jc = new JavaGenericComputation("Worker");
		this.buffer = new byte[0];
		this.exchangeResults = createResults(false, false);
		this.checkpointProcess = false;
	}

	private synchronized void syncExecution() {
		try {
			// Missing or non-numeric worker numbers throw here and are only printed by the outer
			// catch.
			int num = Integer.parseInt(getProcessingDirectives().getProperty(
					"Worker Number"));
			// The started guard means the external process is launched once per Worker instance,
			// whatever the active state.
			if (!started) {				
				startSpare();
				started = true;
				if (num == 0)
					active = true;
			}

			// -------------- The rest of the code handles the data incoming
			// from previous node
			StreamingAccess access = null;
			String datasetIdentifier = "WORKER_DATA"
					+ getProcessingDirectives().getProperty("Worker Number");
			DatasetCollection datasetCollection = getDatasetCollection();
			if (datasetCollection == null) {
				return;
			}
			try {
				Dataset dataset = datasetCollection
						.getDataset(datasetIdentifier);
				if (dataset == null) {

					System.err.println("DATASET IS NULL!!!!!!!!!!!!!!!");
					return;
				}

				// type 1: streaming dataset
				if (dataset.getDatasetType() == Dataset.STREAMING) {
					access = (StreamingAccess) dataset;
					if (access != null) {
						// Drains everything currently available; null events are skipped without
						// ending the loop.
						while (dataset.isDataAvailable()) {
							NBEvent nbEvent = access.getStreamingData();
							if (nbEvent == null)
								continue;

							// "Sync/DownStream" is the shared topic; the per-worker topic appends
							// the number, so worker 2 reads "Sync/DownStream/2".
							if (nbEvent.getContentSynopsis().equals(
									"Sync/DownStream")) {
								downStreamProcess(nbEvent);
							} else if (nbEvent.getContentSynopsis().equals(
									"Sync/CheckpointRequest")) {
								System.out.println("Worker " + num
										+ " got checkpoint request!");
								// Workers that are in the stream continue while
								// spare workers are waiting for the
								// state-restoration.
								if(!active) 
									return;
								Results resultsEx = ResultsFactory.getInstance().getResults(nbEvent.getContentPayload());
								byte content[] = resultsEx.getResultPayload();
								RequestForFTCheckpoint requestForFTCheckpoint = (RequestForFTCheckpoint) EventTypeFactory.createEventType(content);
								// Stamps this worker's number into the request before it is
								// buffered.
								requestForFTCheckpoint.setWorkerID(num);								
								// A null buffer and an empty one are handled the same way, by
								// starting afresh.
								if (buffer == null) {
									buffer = requestForFTCheckpoint.marshalling();
								} else if (buffer.length == 0) {
									buffer = requestForFTCheckpoint.marshalling();
								} else {
									buffer = Controller.combineByte(buffer,
											requestForFTCheckpoint.marshalling());
								}
								checkpointProcess = true;								
							} else if (nbEvent.getContentSynopsis().equals(
									"Sync/DownStream/" + num)) {
								byte[] resultsPayload = nbEvent
										.getContentPayload();
								Results results = ResultsFactory.getInstance()
										.getResults(resultsPayload);
								byte[] bb = results.getResultPayload();

								EventType eventType = EventTypeFactory
										.createEventType(bb);

								// Restore is handled before the active check because activation is
								// what makes a spare worker active.
								if (eventType.getType() == EventType.RESTORE) {
									activation(nbEvent);
									continue;
								}
								
								// Any other per-worker message read while inactive ends this
								// execution without reaching the process.
								if(!active) 
									return;
								
								if (eventType.getType() == EventType.REQUEST_FOR_FT_CHECKPOINT) {
									RequestForFTCheckpoint requestForFTCheckpoint = (RequestForFTCheckpoint) eventType;
									// A request marked not active switches this worker off, yet
									// this same message is still forwarded to the process below.
									if (!requestForFTCheckpoint.active()) {
										active = false;
									}
								}
										

								// The description carries the MD5 of the payload, the same check
								// handleMessage applies to replies.
								JavaByteMessage jbm = new JavaByteMessage(5);
								byte bytes[] = eventType.marshalling();
								jbm.setInput(bytes);
								byte[] bmtest = jbm.toByteArray();
								if (!silent) {
									System.out.println("----------------ALL Send to NAADSM:-------------------");
									for (int i = 0; i < bmtest.length; i++)
										System.out.print(Integer.toHexString(bmtest[i]) + " ");
									System.out.println();
									System.out.println("---------------------------------------------------");
								}
								try {
									jbm.setDescription(MD5Checksum
											.getMD5Checksum(bytes));
								} catch (NoSuchAlgorithmException e1) {
									e1.printStackTrace();
								}
								jc.sendMessage(jbm);
							}
						}
					} else {
						System.err.println("The dataset is null!");
					}
				} else {
					System.err.println("Incorrect dataset:"
							+ dataset.getDatasetType());
				}
			} catch (DatasetException e) {
				System.out.println("DatasetException");
				e.printStackTrace();
			} catch (ServiceException e) {
				System.out.println("ServiceException");
				e.printStackTrace();
			} catch (NBEventException e) {
				System.out.println("NBEventException");
				e.printStackTrace();
			} catch (IOException e) {
				System.out.println("IOException");
				System.out.println(e.getMessage());
				e.printStackTrace();
			} catch (MapReduceException e) {
				System.out.println("MapReduceException");
				e.printStackTrace();
			} catch (MarshallingException e) {
				System.out.println("MarshallingException");
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	@Override
	public void execute() throws ProcessingException {
		syncExecution();
	}

	/**
	 * Marks the worker active before decoding, so active stays true even if decoding the restore
	 * payload fails. The restore payload is re-marshalled and sent to the process.
	 */
	private synchronized void activation(NBEvent nbEvent)
			throws IOException, MarshallingException {

		int num = Integer.parseInt(getProcessingDirectives().getProperty(
				"Worker Number"));
		active = true;
		Restore restore = new Restore();
		restore = restore.unmarshalling(ResultsFactory.getInstance()
				.getResults(nbEvent.getContentPayload()).getResultPayload());

		JavaByteMessage jbm = null;
		byte[] bytes = null;
		try {
			jbm = new JavaByteMessage(5);
			bytes = restore.marshalling();
			jbm.setInput(bytes);
			if (!silent) {
				System.out.println("----------------Send to NAADSM:-------------------");
				for (int i = 0; i < bytes.length; i++)
					System.out.print(Integer.toHexString(bytes[i]) + " ");
				System.out.println();
				System.out.println("---------------------------------------------------");
			}

			if (!silent) {
				byte[] bmtest = jbm.toByteArray();
				System.out.println("----------------ALL Send to NAADSM:-------------------");
				for (int i = 0; i < bmtest.length; i++)
					System.out.print(Integer.toHexString(bmtest[i]) + " ");
				System.out.println();
				System.out.println("---------------------------------------------------");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			jbm.setDescription(MD5Checksum.getMD5Checksum(bytes));
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		jc.sendMessage(jbm);
	}

	// start all workers including active and spare ones, but some of them will
	// be disabled immediately
	private synchronized void startSpare() {
		int num = Integer.parseInt(getProcessingDirectives().getProperty(
				"Worker Number"));
		sysCommand = "/s/chopin/e/proj/granules/user1/dis-naadsm/naadsm-3.2.18__PortionalDynamicMerge/bin/naadsm -V 0 --rng-seed 3 -o ./tmp/naadsm_output_.log -h /s/chopin/e/proj/granules/user1/dis-naadsm/660000_population_scaled_from_kansas_9_infected.xml /s/chopin/e/proj/granules/user1/param_20130219/param_20130219.xml";
		String cmdLine = getProcessingDirectives().getProperty("cmdLine");
		if (cmdLine != null && !cmdLine.isEmpty())
			sysCommand = cmdLine;
		try {
			jc.startExecution(sysCommand, 0, this);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Expects the payload's last byte to be a flag. 0 means a start-new-day event sits just before
	 * the flag, and it is sent only while active. 1 means the data is sent and a suspend response
	 * follows. Buffered checkpoint requests are placed ahead of the payload first and the buffer
	 * is emptied. With any other flag, or flag 0 while inactive, nothing is sent, and the buffered
	 * requests are not kept.
	 */
	private synchronized void downStreamProcess(NBEvent nbEvent)
			throws ServiceException, NBEventException, IOException,
			MapReduceException, MarshallingException, NullPointerException,
			NoSuchAlgorithmException {
		byte[] extraSend = null;
		int num = Integer.parseInt(getProcessingDirectives().getProperty(
				"Worker Number"));
		byte[] eventPayload = nbEvent.getContentPayload();
		if (eventPayload == null) {
			System.out.println("Payload NULL");
			return;
		}

		Results resultsEx = ResultsFactory.getInstance().getResults(
				eventPayload);
		if (resultsEx == null) {
			return;
		}
		byte send[] = resultsEx.getResultPayload();

		if (send == null) {
			return;
		}
		// Exec and send to naadsm
		if (buffer != null) {
			// For example, a 10-byte buffer and a 25-byte payload give 35 bytes, buffer first.
			extraSend = new byte[send.length + buffer.length];

			for (int i = 0; i < buffer.length; i++) {
				extraSend[i] = buffer[i];
			}

			for (int i = 0; i < send.length; i++) {
				extraSend[i + buffer.length] = send[i];
			}
			buffer = new byte[0];
		} else {
			extraSend = send;
		}

		if (extraSend[extraSend.length - 1] == 0&&active) {
			JavaByteMessage jbm = new JavaByteMessage(5);
			// With S the start-new-day event size, bytes from S+1 to 2 from the end are the event;
			// in the 35-byte example they are indices 34-S to 33.
			byte[] start = new byte[EventType.EventSize[EventType.START_NEW_DAY]];
			for (int i = 0; i < EventType.EventSize[EventType.START_NEW_DAY]; i++) {
				start[i] = extraSend[extraSend.length - 1
						- EventType.EventSize[EventType.START_NEW_DAY] + i];
			}
			StartNewDayEvent startEvent = (StartNewDayEvent) EventTypeFactory
					.createEventType(start);
			// The event is re-marshalled with this worker's number; the flag byte is dropped and
			// the rewritten event fills the last S bytes of the 34-byte copy.
			startEvent.setWorker(num);
			start = startEvent.marshalling();

			byte[] bytes = new byte[extraSend.length - 1];
			for (int i = 0; i < extraSend.length - 1; i++) {
				bytes[i] = extraSend[i];
			}

			for (int i = 0; i < EventType.EventSize[EventType.START_NEW_DAY]; i++) {
				bytes[bytes.length
						- EventType.EventSize[EventType.START_NEW_DAY] + i] = start[i];
			}

			jbm.setInput(bytes);

			byte[] bmtest = jbm.toByteArray();
			if (!silent) {
				System.out.println("----------------ALL Send to NAADSM:-------------------");
				for (int i = 0; i < bmtest.length; i++)
					System.out.print(Integer.toHexString(bmtest[i]) + " ");
				System.out.println();
				System.out.println("---------------------------------------------------");
			}
			try {
				jbm.setDescription(MD5Checksum.getMD5Checksum(bytes));
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			}
			jc.sendMessage(jbm);

		} else if (extraSend[extraSend.length - 1] == 1) {
			JavaByteMessage jbm = new JavaByteMessage(5);

			// Flag 1 forwards the data without its flag whether or not the worker is active.
			byte[] bytes = new byte[extraSend.length - 1];
			for (int i = 0; i < extraSend.length - 1; i++) {
				bytes[i] = extraSend[i];
			}

			jbm.setInput(bytes);

			byte[] bmtest = jbm.toByteArray();
			if (!silent) {
				System.out.println("----------------ALL Send to NAADSM:-------------------");
				for (int i = 0; i < bmtest.length; i++)
					System.out.print(Integer.toHexString(bmtest[i]) + " ");
				System.out.println();
				System.out.println("---------------------------------------------------");

			}
			try {
				jbm.setDescription(MD5Checksum.getMD5Checksum(bytes));
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			}
			jc.sendMessage(jbm);

			// Reports the suspension with a single zero byte on "Sync/WorkerSuspendResponse".
			Results suspendResponse = createResults(true, true);
			byte[] flag = new byte[1];
			suspendResponse.setResultPayload(flag);
			writeResults("Sync/WorkerSuspendResponse", suspendResponse);
		}
	}

	@Override
	public synchronized void handleMessage(byte[] msg) {
		if (!silent) {
			try {
				System.out.println("----------------Got From NAADSM:-------------------");
				for (int i = 0; i < msg.length; i++)
					System.out.print(Integer.toHexString(msg[i]) + " ");
				System.out.println();
				System.out.println("---------------------------------------------------");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		JavaByteMessage jbm = new JavaByteMessage(msg);
		byte[] bytes = jbm.getInput();
		try {
			if (!jbm.getDescription().equals(MD5Checksum.getMD5Checksum(bytes))) {
				System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Error in byte Array!");
			}
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		boolean isCheckpoint;
		try {
			// Bytes that fail to decode are treated as a normal event rather than a checkpoint.
			if (EventTypeFactory.createEventType(bytes).getType() == EventType.CHECKPOINT) {
				isCheckpoint = true;
			} else {
				isCheckpoint = false;
			}
		} catch (Exception e) {
			isCheckpoint = false;
		}

		try {
			if (isCheckpoint) {
				// Exchange checkpoint
				Checkpoint checkpoint = (Checkpoint) EventTypeFactory
						.createEventType(bytes);

				// With no checkpoint request pending, the whole checkpoint goes to
				// "Sync/Checkpoint".
				if (!checkpointProcess) {
					byte[] res = checkpoint.marshalling();
					exchangeResults = createResults(false, false);
					exchangeResults.setResultPayload(res);
					writeResults("Sync/Checkpoint", exchangeResults);
				} else {
					byte[] checkpointBytes = checkpoint.marshalling();
					// The reply leads with the checkpoint; for example, 120 bytes with an 80-byte
					// checkpoint leave 40 bytes for the upstream topic.
					byte[] remainingBytes = new byte[bytes.length
							- checkpointBytes.length];
					for (int i = 0; i < remainingBytes.length; i++) {
						remainingBytes[i] = bytes[i + checkpointBytes.length];
					}

					Results exchangeResultsToController = createResults(false,false);
					exchangeResultsToController.setResultPayload(remainingBytes);
					writeResults("Sync/UpStream", exchangeResultsToController);

					Results exchangeResultsToSpeculator = createResults(false,false);
					exchangeResultsToSpeculator.setResultPayload(checkpointBytes);
					writeResults("Async/Checkpoint", exchangeResultsToSpeculator);

					checkpointProcess = false;
				}

			} else {
				// Exchange normal events as usual
				int num = Integer.parseInt(getProcessingDirectives()
						.getProperty("Worker Number"));
				// Non-checkpoint replies go upstream unchanged.
				System.out.println(num + " has done.");
				exchangeResults = createResults(false, false);

				exchangeResults.setResultPayload(bytes);
				writeResults("Sync/UpStream", exchangeResults);

			}
		} catch (MapReduceException e) {
			e.printStackTrace();
		}
	}

}
