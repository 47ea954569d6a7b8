/*
 * Tests Converter by writing little-endian double files, each with a metadata sidecar, into fresh
 * folders under the working directory. Each test then runs Converter.main with console output
 * captured and checks the .hrf text, the printed lines, the files left behind, the descriptors
 * still open and the latest.sim.hrf link.
 */
import java.io.{ByteArrayOutputStream, File}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.{Files, Path, Paths}

import org.junit.Assert._
import org.junit.Test

import scala.util.Try

// Surefire runs in target/, where latest.sim.hrf lands; the data goes there too, as a hard link
// can't cross file systems.
class ConverterTest {

  /**
   * Values are packed as consecutive 8-byte doubles, and the metadata always says Timesteps=2
   * whatever the number of values.
   */
  def write(dir: Path, name: String, particles: Int, values: Double*): Unit = {
    val buf = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN)
    values.foreach(buf.putDouble)
    Files.write(dir.resolve(name), buf.array())
    Files.write(dir.resolve(name + ".metadata"), s"# run\nParticles=$particles\nTimesteps=2\n".getBytes)
  }

  def convert(args: String*): String = {
    val out = new ByteArrayOutputStream()
    // Console.withOut captures only what is printed through Scala's Console during this call.
    Console.withOut(out)(Converter.main(args.toArray))
    out.toString
  }

  /**
   * Paths.get("") is the working directory, so each folder sits beside latest.sim.hrf.
   */
  def dataDir(): Path = Files.createTempDirectory(Paths.get(""), "sim")

  def read(path: Path): String = new String(Files.readAllBytes(path))

  // files under dir that this JVM still holds open
  def openIn(dir: Path): Seq[Path] = new File("/proc/self/fd").listFiles.toSeq
    .flatMap(f => Try(Files.readSymbolicLink(f.toPath)).toOption).filter(_.startsWith(dir.toAbsolutePath))

  @Test def convertsFolder(): Unit = {
    val dir = dataDir()
    // Twelve values at 2 particles by 2 timesteps give three values per particle; 0.1234567 is
    // expected back as 0.123457.
    write(dir, "sim", 2, 1, 2, 3, 4.5, -5, 6, 7, 8, 9, 10, 11, 0.1234567)
    val printed = convert(dir.toString)
    assertEquals("{{{1.0,2.0,3.0},{4.5,-5.0,6.0}},{{7.0,8.0,9.0},{10.0,11.0,0.123457}}}", read(dir.resolve("sim.hrf")))
    assertTrue(printed, printed.contains("converting " + dir.toAbsolutePath.resolve("sim")))
    assertTrue(printed, printed.contains("(2 Particles * 2 Timesteps)"))
    assertEquals(Seq(), openIn(dir))
  }

  @Test def convertsWorkingFolderWithoutArgument(): Unit = {
    // createTempFile only reserves a unique name here, and write then overwrites that file with
    // data.
    val name = Files.createTempFile(Paths.get(""), "sim", "").toString
    write(Paths.get(""), name, 1, 1, 2, 3)
    convert()
    assertEquals("{{{1.0,2.0,3.0}}}", read(Paths.get(name + ".hrf")))
  }

  @Test def passesOverUnpairedFiles(): Unit = {
    val dir = dataDir()
    Files.write(dir.resolve("nometa"), new Array[Byte](24))
    Files.write(dir.resolve("nodata.metadata"), "Particles=1\n".getBytes)
    convert(dir.toString)
    // The listing must still equal the two inputs, so no .hrf was made for either unpaired file.
    assertEquals(Set("nometa", "nodata.metadata"), dir.toFile.list().toSet)
  }

  @Test def skipsExistingOutput(): Unit = {
    val dir = dataDir()
    write(dir, "sim", 1, 1, 2, 3)
    Files.write(dir.resolve("sim.hrf"), "old".getBytes)
    assertTrue(convert(dir.toString).contains("skipping "))
    assertEquals("old", read(dir.resolve("sim.hrf")))
    assertEquals(Seq(), openIn(dir))
  }

  @Test def linksLatestOutput(): Unit = {
    // Converting a second folder requires the link to be replaced so it points at the newer
    // output.
    for (dir <- Seq(dataDir(), dataDir())) {
      write(dir, "sim", 1, 1, 2, 3)
      convert(dir.toString)
      assertTrue(Files.isSameFile(Paths.get("latest.sim.hrf"), dir.resolve("sim.hrf")))
    }
  }
}
