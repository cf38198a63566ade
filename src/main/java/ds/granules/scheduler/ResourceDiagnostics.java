/*
 * Wraps the ResourceMetrics passed in at construction, so a Resource's diagnostics can hand out
 * its figures.
 */
package ds.granules.scheduler;

/** What a Resource tells about itself. */
public class ResourceDiagnostics {
  private final ResourceMetrics resourceMetrics;

  ResourceDiagnostics(ResourceMetrics resourceMetrics) {
    this.resourceMetrics = resourceMetrics;
  }

  public ResourceMetrics getResourceMetrics() {
    return resourceMetrics;
  }
}
