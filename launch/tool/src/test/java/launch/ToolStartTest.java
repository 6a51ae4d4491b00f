/*
 * Launches the configuration tool through "bash run.sh" with a temporary workspace and logs its
 * output to a file. It polls xdotool for a visible SWT window until one appears, the tool exits or
 * three minutes pass. The tool is then destroyed, forcibly if it has not ended after 30 seconds.
 * The test is skipped when no X display is set.
 */
package launch;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the configuration tool with run.sh on the X display (Xvfb in CI), waits for the
 * workbench window and closes the tool again.
 */
public class ToolStartTest {

  /**
   * Runs a command with errors merged into its output and reads that output to the end. It then
   * waits up to 20 seconds for the process and returns the text.
   */
  private static String run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = process.getInputStream()) {
      in.transferTo(out);
    }
    process.waitFor(20, TimeUnit.SECONDS);
    return out.toString();
  }

  @Test(timeout = 240000)
  public void workbenchWindowOpens() throws Exception {
    assumeTrue("needs an X display", System.getenv("DISPLAY") != null);
    // A fresh workspace, handed to the tool through IPP_WORKSPACE, so no state from earlier runs
    // is used.
    File workspace = Files.createTempDirectory("ipp-workspace").toFile();
    File log = new File("target/tool-start.log");
    // All tool output goes to target/tool-start.log, which the failure message names.
    ProcessBuilder builder = new ProcessBuilder("bash", "run.sh").redirectErrorStream(true)
        .redirectOutput(log);
    builder.environment().put("IPP_WORKSPACE", workspace.getAbsolutePath());
    Process tool = builder.start();
    boolean shown = false;
    try {
      long end = System.currentTimeMillis() + 180000;
      // Checks every 2 seconds; xdotool prints the ids of matching visible windows, so any
      // non-blank output means the workbench is showing.
      while (!shown && tool.isAlive() && System.currentTimeMillis() < end) {
        Thread.sleep(2000);
        shown = !run("xdotool", "search", "--onlyvisible", "--class", "SWT").isBlank();
      }
    } finally {
      // destroy asks the process to end; if it is still running after 30 seconds it is killed.
      tool.destroy();
      if (!tool.waitFor(30, TimeUnit.SECONDS)) {
        tool.destroyForcibly();
      }
    }
    assertTrue("no workbench window; see " + log, shown);
  }
}
