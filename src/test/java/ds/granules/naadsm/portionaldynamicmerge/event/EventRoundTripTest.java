/*
 * Marshals each portionaldynamicmerge event type with distinct field values and decodes it through
 * EventTypeFactory. The values read back are compared as a list with those that were set.
 */
package ds.granules.naadsm.portionaldynamicmerge.event;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Events read back every field that marshalling wrote, the worker ID first. */
class EventRoundTripTest {

  /**
   * The factory returns an EventType. If it decodes to a different type than expected, the
   * caller's assignment throws ClassCastException.
   */
  @SuppressWarnings("unchecked")
  static <T extends EventType> T roundTrip(T event) {
    return (T) EventTypeFactory.createEventType(event.marshalling());
  }

  @Test
  void vaccinationAndDestructionRequestsReadBack() {
    RequestForVaccination vaccination = new RequestForVaccination();
    // Distinct values 2 through 7 make a field that is swapped or shifted in the byte layout
    // visible.
    vaccination.worker_ID = 2; vaccination.day_number = 3; vaccination.index_of_herds = 4;
    vaccination.priority = 5; vaccination.reason = 6; vaccination.flag = true; vaccination.minDay = 7;
    RequestForVaccination v = roundTrip(vaccination);
    // Boxed Integer and Boolean elements compare by value, so one list equality checks every
    // field.
    assertEquals(List.of(2, 3, 4, 5, 6, true, 7),
                 List.of(v.worker_ID, v.day_number, v.index_of_herds, v.priority, v.reason, v.flag, v.minDay));

    RequestOfDestruction destruction = new RequestOfDestruction();
    destruction.worker_ID = 2; destruction.day_number = 3; destruction.index_of_herds = 4;
    destruction.priority = 5; destruction.reason = 6;
    RequestOfDestruction d = roundTrip(destruction);
    // A destruction request carries the same fields as a vaccination request except flag and
    // minDay.
    assertEquals(List.of(2, 3, 4, 5, 6), List.of(d.worker_ID, d.day_number, d.index_of_herds, d.priority, d.reason));
  }

  @Test
  void traceResultsAndVaccinationsReadBack() {
    TraceResult trace = new TraceResult();
    trace.worker_ID = 2; trace.day_number = 3; trace.index_exposing = 4; trace.index_exposed = 5;
    trace.contact_type = 6; trace.trace_direction = 7;
    TraceResult t = roundTrip(trace);
    assertEquals(List.of(2, 3, 4, 5, 6, 7),
                 List.of(t.worker_ID, t.day_number, t.index_exposing, t.index_exposed, t.contact_type, t.trace_direction));

    Vaccination vaccination = new Vaccination();
    vaccination.worker_ID = 2; vaccination.day_number = 3; vaccination.index_of_herds = 4;
    Vaccination v = roundTrip(vaccination);
    assertEquals(List.of(2, 3, 4), List.of(v.worker_ID, v.day_number, v.index_of_herds));

    VaccinationCanceled canceled = new VaccinationCanceled();
    canceled.worker_ID = 2; canceled.day_number = 3; canceled.index_of_herds = 4; canceled.day_requested = 5;
    VaccinationCanceled c = roundTrip(canceled);
    assertEquals(List.of(2, 3, 4, 5), List.of(c.worker_ID, c.day_number, c.index_of_herds, c.day_requested));
  }
}
