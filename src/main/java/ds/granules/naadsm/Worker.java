/*
 * Runs one worker of a distributed simulation. On the first execute call it reads its zone bounds
 * from processing directives and starts an external simulator process through
 * JavaGenericComputation. It then relays events from the streaming dataset "WORKER_DATA<n>" to
 * that process. Worker 0 is active from the start; any other worker stays passive until a RESTORE
 * event on its own topic "Sync/DownStream/<n>" gives it bounds, after which it also forwards
 * shared "Sync/DownStream" events. Output from the process returns through handleMessage:
 * checkpoints hand off the right half of the zone on "Sync/Checkpoint", and all other messages go
 * out on "Sync/UpStream". The bound fields are read and written by both paths.
 */
package ds.granules.naadsm;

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
import ds.granules.naadsm.event.Checkpoint;
import ds.granules.naadsm.event.EventType;
import ds.granules.naadsm.event.EventTypeFactory;
import ds.granules.naadsm.event.Restore;
import ds.granules.naadsm.event.SplitEvent;
import ds.granules.naadsm.event.StartNewDayEvent;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProcessingException;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Passed as the handler to startExecution, so process output reaches handleMessage.
 */
public class Worker extends MapReduceBase implements JavaMessageHandler {
	JavaGenericComputation jc;

	/**
	 * Zone bounds; split and checkpoint handling both use the midpoint of leftB and rightB.
	 */
	private float leftB = 0;
	private float rightB = 0;
	private float upperB = 0;
	private float lowerB = 0;

	private boolean active; // whether if this worker is doing the simulation
							// for some zones
	private boolean finished;

	private Process proc;
	private InputStream is;
	private OutputStream os;
	/**
	 * Starts as an empty array; downStreamProcess puts it in front of the first payload and then
	 * sets it to null, so later payloads are sent as they are.
	 */
	private byte[] buffer;
	FileWriter writer;
	BufferedWriter out;

	boolean started;
	String sysCommand;
	private Results exchangeResults;

	/**
	 * Set to true in the constructor, which turns off every hex dump of traffic to and from the
	 * process.
	 */
	private boolean silent;

	private boolean silent1;
	File output;

	// combine two byte arrays into one
	private byte[] combineByte(byte[] message1, byte[] message2) {
		byte[] result;

		if (message1.length == 0) {
			result = new byte[message2.length];
			for (int i = 0; i < message2.length; i++)
				result[i] = message2[i];
		} else {
			result = new byte[message1.length + message2.length];

			for (int i = 0; i < message1.length; i++)
				result[i] = message1[i];

			for (int i = 0; i < message2.length; i++)
				result[i + message1.length] = message2[i];
		}

		return result;
	}

	public Worker() {
		setDomain("Generic");
		setVersionInformation(200);
		setOperationIdentifier("ABCDEFGHIJKLMN");
		started = false;
		finished = false;
		silent=true;
		active = false;
		jc = new JavaGenericComputation("Worker");
		buffer = new byte[0];
		exchangeResults = createResults(false, false);
	}

	/**
	 * If a bound directive is missing or malformed, parsing throws before started is set, the
	 * outer catch logs it, and the next call tries again.
	 */
	public void execute() throws ProcessingException {
		long time1 = System.currentTimeMillis();

		try {

			if (!started) {
				leftB = Float.parseFloat(getProcessingDirectives().getProperty(
						"Left"));
				rightB = Float.parseFloat(getProcessingDirectives()
						.getProperty("Right"));
				upperB = Float.parseFloat(getProcessingDirectives()
						.getProperty("Upper"));
				lowerB = Float.parseFloat(getProcessingDirectives().getProperty(
						"Down"));

				// startSpare catches its own IOException, so started becomes true even if the
				// process failed to launch, and the launch is not retried.
				startSpare();
				started = true;
			}

			StreamingAccess access = null;
			// Example: directive "Worker Number" = 2 gives the dataset ID "WORKER_DATA2".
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
					System.err
							.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!DATASET IS NULL!!!!!!!!!!!!!!!");
					return;
				} else if (dataset.getDatasetType() != Dataset.STREAMING) {
					System.err.println("Incorrect dataset:"
							+ dataset.getDatasetType());
					return;
				}

				access = (StreamingAccess) dataset;

				if (access == null) {
					System.err.println("The dataset is null!");
				} else {
					while (dataset.isDataAvailable()) {

						NBEvent nbEvent = access.getStreamingData();

						// A null event is skipped and the loop checks for more data again.
						if (nbEvent == null) {
							continue;
						}

						int num = Integer.parseInt(getProcessingDirectives()
								.getProperty("Worker Number"));

						if (num == 0)
							active = true;

						// An active worker forwards shared downstream events. Events on its
						// numbered topic still take the else branch, so restore and split requests
						// are handled in either state.
						if (active
								&& nbEvent.getContentSynopsis().equals(
										"Sync/DownStream")) {
							downStreamProcess(nbEvent);
							if(finished){
							}
						} else
						{
							if (nbEvent.getContentSynopsis().equals(
									"Sync/DownStream/" + num)) {
								byte[] resultsPayload = nbEvent
										.getContentPayload();
								Results results = ResultsFactory.getInstance()
										.getResults(resultsPayload);
								byte[] bb = results.getResultPayload();

								EventType eventType = EventTypeFactory
										.createEventType(bb);
								if (eventType.getType() == EventType.RESTORE) // restore message for this worker
								{
									activation(nbEvent);
								} else if (eventType.getType() == EventType.SPLIT) {
									System.out.println("SPLIT MESSAGE!");
									// Example: leftB 0 and rightB 10 give a split at 5. The
									// worker's own bounds stay unchanged here; rightB is halved
									// only when a checkpoint comes back in handleMessage.
									float coordinate = (leftB + rightB) / 2;
									SplitEvent splitEvent = (SplitEvent) eventType;

									/* tell naadsm to split its zone */
									splitEvent.coordinate = coordinate;
									// Every message to the process in this class is built with the
									// same constructor argument, 5.
									JavaByteMessage jbm = new JavaByteMessage(5);
									jbm.setInput(splitEvent.marshalling());

									byte[] totalMessage = jbm.toByteArray();
									if(!silent)
									{
										System.out.println("----------------ALL Send to NAADSM:-------------------");
										for(int i=0;i<totalMessage.length;i++)
										{
											System.out.print(Integer.toHexString(totalMessage[i])+" ");
										}
										System.out.println();
									System.out.println("---------------------------------------------------");
									}
									jc.sendMessage(jbm);
								}
							}
						}
					}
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

		// output execution time
		String hostName = "";
		try {
			InetAddress address = InetAddress.getLocalHost();
			hostName = address.getHostName();
		} catch (Exception e) {
		}

		int num = Integer.parseInt(getProcessingDirectives().getProperty(
				"Worker Number"));

		long time2 = System.currentTimeMillis();

		long elapsedTime = time2 - time1;

		// Prints the worker number and the call's duration in milliseconds, for example "2:157".
		System.out.println(num + ":" + elapsedTime);
	}

	/**
	 * Marks the worker active, takes its new bounds from the Restore payload, and forwards that
	 * Restore, marshalled again, to the process.
	 */
	private void activation(NBEvent nbEvent) throws IOException,
			MarshallingException {
		/* tell naadsm to restore a split zone */
		int num = Integer.parseInt(getProcessingDirectives().getProperty(
				"Worker Number"));

		active = true;

		Restore restore = new Restore(); // restore event contains boundary
											// values for zone restoring
		restore = restore.getBoundaries(ResultsFactory.getInstance()
				.getResults(nbEvent.getContentPayload()).getResultPayload());
		leftB = restore.left;
		rightB = restore.right;
		lowerB = restore.down;
		upperB = restore.up;

		JavaByteMessage jbm = new JavaByteMessage(5);
		byte[] bytes = restore.marshalling();

		jbm.setInput(bytes);
		if(!silent)
		{
			System.out.println("----------------Send to NAADSM:-------------------");
			for(int i=0;i<bytes.length;i++)
			{
				System.out.print(Integer.toHexString(bytes[i])+" ");
			}
			System.out.println();
		System.out.println("---------------------------------------------------");
		}
		byte[] totalMessage = jbm.toByteArray();
		if(!silent)
		{
		System.out.println("----------------ALL Send to NAADSM:-------------------");
		for(int i=0;i<totalMessage.length;i++)
		{
			System.out.print(Integer.toHexString(totalMessage[i])+" ");
		}
		System.out.println();
		System.out.println("---------------------------------------------------");
		}

		System.out.println("************ Worker " + num + " is active!");

		jc.sendMessage(jbm);
	}

	/**
	 * The "Worker Number" directive is read only for the log line; the process is started with the
	 * built-in command or its override.
	 */
	private void startSpare() {
		int num = Integer.parseInt(getProcessingDirectives().getProperty(
				"Worker Number"));

		sysCommand = "/s/chopin/e/proj/granules/naadsmuser/dis-naadsm/naadsm-3.2.10__Dynamic/bin/naadsm -V 0 --rng-seed 3 -o naadsm_output_.log -h /s/chopin/e/proj/granules/naadsmuser/dis-naadsm/660000_population_scaled_from_kansas_9_infected.xml /s/chopin/e/proj/granules/naadsmuser/dis-naadsm/Kansas_params_SlowerDetection_HigherInfectionRate.xml";
		// A non-empty "cmdLine" directive takes the place of the built-in command.
		String cmdLine = getProcessingDirectives().getProperty("cmdLine");
		if (cmdLine != null && !cmdLine.isEmpty())
			sysCommand = cmdLine;

		try {
			jc.startExecution(sysCommand, 0, this);
			System.out.println("Worker " + num + " is spared!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The flag byte selects how the payload is forwarded. Flag 0 means the START_NEW_DAY event
	 * just before the flag is stamped with this worker's number and then sent. Flag 1 means the
	 * payload is sent unchanged. With any other value nothing is sent. In every sent case the flag
	 * byte is removed.
	 */
	private void downStreamProcess(NBEvent nbEvent) throws ServiceException,
			NBEventException, IOException, MapReduceException,
			MarshallingException, NullPointerException {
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

		byte[] send = resultsEx.getResultPayload();

		if (send == null) {
			return;
		}

		// The buffer is non-null only on the first call, because it is set to null right after
		// being merged in.
		if (buffer != null) // if buffer has something left from an earlier
							// call, combine the content of the buffer and send
		{
			extraSend = new byte[send.length + buffer.length];
			for (int i = 0; i < buffer.length; i++)
				extraSend[i] = buffer[i];
			for (int i = 0; i < send.length; i++)
				extraSend[i + buffer.length] = send[i];
			buffer = null;
		} else
			extraSend = send;

		// the last byte marks how the payload is forwarded
		if (extraSend[extraSend.length - 1] == 0) {
			JavaByteMessage jbm = new JavaByteMessage(5);

			byte[] start = new byte[EventType.EventSize[EventType.START_NEW_DAY]];

			for (int i = 0; i < EventType.EventSize[EventType.START_NEW_DAY]; i++) {
				start[i] = extraSend[extraSend.length - 1
						- EventType.EventSize[EventType.START_NEW_DAY] + i];
			}

			StartNewDayEvent startEvent = (StartNewDayEvent) EventTypeFactory
					.createEventType(start);
			startEvent.setWorker(num);
			start = startEvent.marshalling();

			byte[] bytes = new byte[extraSend.length - 1];
			for (int i = 0; i < extraSend.length - 1; i++) {
				bytes[i] = extraSend[i];
			}
			for (int i = 0; i < EventType.EventSize[EventType.START_NEW_DAY]; i++) {
				bytes[bytes.length - EventType.EventSize[EventType.START_NEW_DAY]
						+ i] = start[i];
			}

			jbm.setInput(bytes);
			if(!silent)
			{
				System.out.println("----------------Send to NAADSM:-------------------");
				for(int i=0;i<bytes.length;i++)
				{
					System.out.print(Integer.toHexString(bytes[i])+" ");
				}
				System.out.println();
			System.out.println("---------------------------------------------------");
			}
			byte[] totalMessage = jbm.toByteArray();
			if(!silent)
			{
			System.out.println("----------------ALL Send to NAADSM:-------------------");
			for(int i=0;i<totalMessage.length;i++)
			{
				System.out.print(Integer.toHexString(totalMessage[i])+" ");
			}
			System.out.println();
			System.out.println("---------------------------------------------------");
			}
			jc.sendMessage(jbm);
		} else if (extraSend[extraSend.length - 1] == 1) {
			JavaByteMessage jbm = new JavaByteMessage(5);
			byte[] bytes = new byte[extraSend.length - 1];
			for (int i = 0; i < extraSend.length - 1; i++)
				bytes[i] = extraSend[i];

			jbm.setInput(bytes);
			byte[] totalMessage = jbm.toByteArray();
			if(!silent)
			{
				System.out.println("----------------ALL Send to NAADSM:-------------------");
				for(int i=0;i<totalMessage.length;i++)
				{
					System.out.print(Integer.toHexString(totalMessage[i])+" ");
				}
				System.out.println();
			System.out.println("---------------------------------------------------");
			}

			jc.sendMessage(jbm);
		}
	}

	/**
	 * Called through jc with raw output from the process. The locked block keeps concurrent calls
	 * from interleaving their updates to exchangeResults and rightB.
	 */
	public void handleMessage(byte[] msg) {
		int num = Integer.parseInt(getProcessingDirectives().getProperty(
				"Worker Number"));
		if(!silent)
		{
		try {
			System.out.println("----------------Got From NAADSM:-------------------");
			for(int i=0;i<msg.length;i++)
			{
				System.out.print(Integer.toHexString(msg[i])+" ");
			}
			System.out.println();
			System.out.println("---------------------------------------------------");
		} catch (Exception e) {
			e.printStackTrace();
		}
		}

		boolean isCheckpoint;

		synchronized (this) {
			JavaByteMessage jbm = new JavaByteMessage(msg);
			byte[] bytes = jbm.getInput();
			try {
				// Bytes that cannot be parsed count as a non-checkpoint and are still forwarded
				// upstream.
				if (EventTypeFactory.createEventType(bytes).getType() == EventType.CHECKPOINT)
					isCheckpoint = true;
				else
					isCheckpoint = false;
			} catch (Exception e) {
				isCheckpoint = false;
			}

			try {
				if (isCheckpoint) {
					Checkpoint checkpoint = (Checkpoint) EventTypeFactory
							.createEventType(bytes);
					// Example: bounds left 0, right 10, up 8, down 2. The checkpoint carries 5 to
					// 10 with the same up and down, and this worker keeps 0 to 5.
					checkpoint.left = (leftB + rightB) / 2;
					checkpoint.right = rightB;
					checkpoint.up = upperB;
					checkpoint.down = lowerB;
					System.out.println("Checkpoint message bytes number: "
							+ checkpoint.marshalling().length);

					rightB = (leftB + rightB) / 2; // set boundary
					byte[] res = checkpoint.addBoundaries(); // add new boundary

					// A new Results object is built for each message, so no payload carries over
					// between messages.
					exchangeResults = createResults(false, false);
					exchangeResults.setResultPayload(res);

					System.out.println("Worker sends out bytes number: "
							+ res.length);
					writeResults("Sync/Checkpoint", exchangeResults); // write result as a checkpoint
				} else {
					exchangeResults = createResults(false, false);
					exchangeResults.setResultPayload(bytes);
					writeResults("Sync/UpStream", exchangeResults);
				}
			} catch (MapReduceException e) {
				e.printStackTrace();
			}
		}
	}

}
