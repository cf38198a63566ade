/*
 * Checks that executeCommand runs a shell script in the given directory and returns its exit code,
 * 3 here; the relative path code.sh only resolves there.
 */
package ds.granules.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SystemCommandTest {

  @Test
  void returnsTheExitCodeOfTheCommandRunInTheDirectory(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("code.sh"), "echo running\nexit 3\n");
    assertEquals(3, new SystemCommand().executeCommand("sh code.sh", null, dir.toFile(), false));
  }
}
