/*
 * Runs the controller side of a day-by-day lockstep simulation by reading events from its
 * streaming dataset and dispatching them on their content synopsis. A bootstrap event sizes the
 * per-worker flag arrays and broadcasts a StartNewDay for day 1 on Sync/DownStream. Each upstream
 * report is appended to a shared buffer without its trailing end-of-day record, and that record is
 * decoded to mark the sending worker done or finished. When every worker is done, the buffer plus
 * a StartNewDay for the next day is broadcast and the buffer is cleared. When every worker is
 * finished, the buffer plus an EndOfSimulation is broadcast and "END" is written to Sync/Result,
 * so bootstrapProcess must run before any upstream report.
 */
package ds.granules.naadsm.staticsplit;

import cgl.narada.event.NBEvent;
import cgl.narada.event.NBEventException;
import cgl.narada.service.ServiceException;

import ds.granules.dataset.Dataset;
import ds.granules.dataset.DatasetCollection;
import ds.granules.dataset.DatasetException;
import ds.granules.dataset.StreamingAccess;
import ds.granules.exception.MarshallingException;
import ds.granules.naadsm.staticsplit.event.EndOfDayEvent;
import ds.granules.naadsm.staticsplit.event.EndOfSimulationEvent;
import ds.granules.naadsm.staticsplit.event.EventType;
import ds.granules.naadsm.staticsplit.event.EventTypeFactory;
import ds.granules.naadsm.staticsplit.event.StartNewDayEvent;
import ds.granules.operation.MapReduceBase;
import ds.granules.operation.MapReduceException;
import ds.granules.operation.ProcessingException;
import ds.granules.results.Results;
import ds.granules.results.ResultsFactory;

import java.io.IOException;

public class Controller extends MapReduceBase {

	// variables for controller
	private boolean[] finishedWorker;
	/**
	 * Both arrays are indexed by worker ID and allocated in bootstrapProcess; doneWorker marks any
	 * end-of-day report this day, finishedWorker the ones that also say finished, and both are
	 * cleared when a day completes.
	 */
	private boolean[] doneWorker;
	/**
	 * Checked after every event in execute; when true the streaming access is closed.
	 */
	private boolean finished;
	/**
	 * Set from the "Number of Workers" directive in bootstrapProcess and used there to size both
	 * flag arrays.
	 */
	private int numberOfWorkers;

	// results carrying the bootstrap message
	private Results exchangeResults;

	// buffer to store the message from worker
	private byte[] buffer;
	/**
	 * Taken at construction, so the elapsed time printed at termination runs from when this
	 * instance was created.
	 */
	long startTime = System.currentTimeMillis();
	long endTime ;

	// default constructor
	public Controller() {
		setDomain("Generic");
		setVersionInformation(200);
		setOperationIdentifier("ABCDEFGHIJKLMN");
		finished = false;
		// Created once and reused by bootstrapProcess for the day-1 message; upStreamProcess
		// builds fresh Results for each send instead.
		exchangeResults = this.createResults(false, false);
		// Starts empty so the first combineByte call copies only the new report.
		buffer = new byte[0];
	}

	// overall control
	@Override
	public void execute() throws ProcessingException {
		// variables for the stream source
		StreamingAccess access = null;
		// Must match the dataset name Deployer registers for the controller, or the lookup returns
		// null.
		String datasetIdentifier = "CONTROLLER_DATA";
		DatasetCollection datasetCollection = getDatasetCollection();
		try {
			Dataset dataset = datasetCollection.getDataset(datasetIdentifier);
			// With no dataset the error is logged and execute returns without reading anything.
			if (dataset == null) {
				System.err.println("NULL DATASET");
				return;
			}

			// stream input
			if (dataset.getDatasetType() == Dataset.STREAMING) {
				access = (StreamingAccess) dataset;
				if (access != null) {
					// Drains events while the dataset reports data; synopses other than the two
					// below are read and ignored.
					while (dataset.isDataAvailable()) {
						NBEvent nbEvent = access.getStreamingData();
						if (nbEvent == null) {
							System.err
									.println("Receive null message from Stream dataset");
							continue;
						}
						// different kind of messages
						if (nbEvent.getContentSynopsis().equals(
								"Sync/Bootstrap")) {
							// Must arrive before any upstream report, because upStreamProcess
							// indexes the arrays this call allocates.
							bootstrapProcess(nbEvent);
						} else if (nbEvent.getContentSynopsis().equals(
								"Sync/UpStream")) {
							upStreamProcess(nbEvent);
						}

						// finish processing
						if (finished) {
							access.close();
						}
					}
				}
			} else {
				System.err.println("Incorrect dataset:"
						+ dataset.getDatasetType());
			}
		} catch (DatasetException e) {
			// Each caught failure is printed and execute returns, so events still queued are left
			// for a later invocation.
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
	}


	/**
	 * PICKUP THE END OF DAY FROM AGENT MESSAGES
	 * 
	 * @param message The Agent message 
	 * @return END OF DAY MESSAGE
	 */
	private  byte[] pickupEndOfDay(byte[] message) {
		// The end-of-day record is the last EventSize[END_OF_DAY] bytes of a report; with a
		// 20-byte message and a size of 8, bytes 12 through 19 are copied. A message shorter than
		// that size causes an index exception.
		int length = message.length;
		byte[] endOfDayArray = new byte[EventType.EventSize[EventType.END_OF_DAY]];
		for (int i = 0; i < EventType.EventSize[EventType.END_OF_DAY]; i++) {
			endOfDayArray[i] = message[length - EventType.EventSize[EventType.END_OF_DAY] + i];
		}
		return endOfDayArray;
	}

	/**
	 * STORE THE AGENTS MESSAGE INTO BUFFER EXCEPT THE END OF DAY MESSAGE
	 * 
	 * @param message1
	 * @param message2
	 * @return COMBINED MESSAGE FOR EXCHANGE
	 */
	private  byte[] combineByte(byte[] message1, byte[] message2) {
		// Appends message2 minus its trailing end-of-day bytes to message1; a 10-byte buffer and a
		// 30-byte report with an end-of-day size of 8 give 10 + 30 - 8 = 32 bytes. The
		// empty-message1 branch produces the same bytes as the general branch.
		byte[] result;

		if (message1.length == 0) {
			result = new byte[message2.length
					- EventType.EventSize[EventType.END_OF_DAY]];
			for (int i = 0; i < message2.length
					- EventType.EventSize[EventType.END_OF_DAY]; i++) {
				result[i] = message2[i];
			}
		} else {
			result = new byte[message1.length + message2.length
					- EventType.EventSize[EventType.END_OF_DAY]];
			for (int i = 0; i < message1.length; i++) {
				result[i] = message1[i];
			}
			for (int i = 0; i < message2.length
					- EventType.EventSize[EventType.END_OF_DAY]; i++) {
				result[i + message1.length] = message2[i];
			}

		}

		return result;
	}

	/**
	 * HANDLE UP STREAM MESSAGES
	 * 
	 * @param nbEvent The Agent message
	 */
	private synchronized void upStreamProcess(NBEvent nbEvent)
			throws MapReduceException, ServiceException, NBEventException,
			IOException, MarshallingException {
		// Read again from the directive on every call; it must not exceed the array length set at
		// bootstrap, or the scans below index past the arrays.
		int numberOfWorkers = Integer.parseInt(getProcessingDirectives().get(
				"Number of Workers").toString());
		ResultsFactory resultsFactory = ResultsFactory.getInstance();
		Results resultsEx = resultsFactory.getResults(nbEvent.getContentPayload());
		byte[] reportBytes = resultsEx.getResultPayload();
		// The buffer grows by each report's payload minus its end-of-day trailer until a day
		// completes and it is sent.
		buffer = combineByte(buffer, reportBytes);
		// The cast requires the trailer to decode to an EndOfDayEvent; any other event type throws
		// ClassCastException.
		EndOfDayEvent endOfDayEvent = (EndOfDayEvent) EventTypeFactory
				.createEventType(pickupEndOfDay(reportBytes));

		// A finished report marks the worker done as well, so it also counts toward completing the
		// day.
		if (endOfDayEvent.isFinished()) {
			finishedWorker[endOfDayEvent.getWorkerID()] = true;
			doneWorker[endOfDayEvent.getWorkerID()] = true;
			boolean flag = true;
			for (int i = 0; i < numberOfWorkers; i++) {
				if (finishedWorker[i] != true)
					flag = false;
			}

			// On termination the buffer is sent with an EndOfSimulation and flag byte 1, then
			// "END" goes to Sync/Result; the return skips the start-new-day path.
			if (flag) {
				System.out
						.println("All finished: Day "
								+ endOfDayEvent.getDayNumber());

				endTime = System.currentTimeMillis();
				System.out.println("Elapsed Time ="+(endTime-startTime));
				EndOfSimulationEvent endOfSimulationEvent = new EndOfSimulationEvent();
				byte[] bytes = endOfSimulationEvent.marshalling();
				// Layout is buffer, marshalled event, flag byte: a 32-byte buffer and an event
				// size of 6 give 39 bytes with the flag at index 38. The copy loop uses
				// bytes.length, so the marshalled length must equal the table size.
				byte[] finalResult = new byte[buffer.length
						+ EventType.EventSize[EventType.END_OF_SIMULATION] + 1];
				for (int i = 0; i < buffer.length; i++) {
					finalResult[i] = buffer[i];
				}
				for (int i = 0; i < bytes.length; i++) {
					finalResult[buffer.length + i] = bytes[i];
				}
				finalResult[buffer.length
						+ EventType.EventSize[EventType.END_OF_SIMULATION]] = 1;

				Results exchangeResults = this.createResults(true, true);
				exchangeResults.setResultPayload(finalResult);
				this.writeResults("Sync/DownStream", exchangeResults);

				// Write result for controller
				Results results = this.createResults(true, true);
				String res = "END";
				results.setResultPayload(res.getBytes());
				this.writeResults("Sync/Result", results);
				System.out.println("Invoked Termination Condition Reached on Controller.");
				return;
			}
		} else {
			// A report that is not finished only counts toward the day being done.
			doneWorker[endOfDayEvent.getWorkerID()] = true;
		}

		// Check whether all workers are done State
		boolean flag = true;
		// Both arrays are cleared at each day's end, so the all-finished check above succeeds only
		// if every worker reports finished within the same day.
		for (int i = 0; i < numberOfWorkers; i++) {
			if (doneWorker[i] != true)
				flag = false;
		}
		if (flag) {
			// reset the worker states
			for (int i = 0; i < numberOfWorkers; i++) {
				doneWorker[i] = false;
				finishedWorker[i] = false;
			}
			// send StartNewDay event to all workers
			StartNewDayEvent startNewDay = new StartNewDayEvent(0,
					endOfDayEvent.getDayNumber() + 1);

			System.out.println("All done: Day " + endOfDayEvent.getDayNumber());
			// byte array store starNewDay and buffer and send
			byte[] bytes = startNewDay.marshalling();
			byte[] finalResult = new byte[buffer.length
					+ EventType.EventSize[EventType.START_NEW_DAY] + 1];
			for (int i = 0; i < buffer.length; i++) {
				finalResult[i] = buffer[i];
			}
			for (int i = 0; i < bytes.length; i++) {
				finalResult[buffer.length + i] = bytes[i];
			}
			// Flag byte 0 marks a new day, where the end-of-simulation message uses 1.
			finalResult[buffer.length
					+ EventType.EventSize[EventType.START_NEW_DAY]] = 0;
			// clear buffer
			buffer = new byte[0];
			Results exchangeResults = this.createResults(false, false);
			exchangeResults.setResultPayload(finalResult);
			this.writeResults("Sync/DownStream", exchangeResults);
		}
	}

	/**
	 * HANDLE ALL OF THE BOOTSTRAP MESSAGE INIT ALL OF THE CORESPONDING
	 * VARIABLES
	 * 
	 * @param nbEvent The Bootstrap message
	 */
	private void bootstrapProcess(NBEvent nbEvent) throws MapReduceException,
			ServiceException, NBEventException {
		numberOfWorkers = Integer.parseInt(getProcessingDirectives().get(
				"Number of Workers").toString());
		// Worker IDs in end-of-day reports must lie in 0 to numberOfWorkers - 1 to index these
		// arrays.
		finishedWorker = new boolean[numberOfWorkers];
		doneWorker = new boolean[numberOfWorkers];
		for (int i = 0; i < numberOfWorkers; i++) {
			finishedWorker[i] = false;
			doneWorker[i] = false;
		}
		// Day 1 starts the run; the message is the marshalled event plus flag byte 0, the same
		// layout as later new-day messages with an empty buffer.
		StartNewDayEvent startEvent = new StartNewDayEvent(0, 1);
		byte[] startMessage = new byte[EventType.EventSize[EventType.START_NEW_DAY] + 1];
		byte[] start = startEvent.marshalling();
		for (int i = 0; i < EventType.EventSize[EventType.START_NEW_DAY]; i++) {
			startMessage[i] = start[i];
		}
		startMessage[EventType.EventSize[EventType.START_NEW_DAY]] = 0;
		exchangeResults.setResultPayload(startMessage);
		this.writeResults("Sync/DownStream", exchangeResults);
	}
}
