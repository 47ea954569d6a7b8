/*
 * Converts binary particle dumps into nested-brace text files. main lists the directory given as
 * the first argument, or the current one, for ".metadata" files that have a matching data file. It
 * parses each one into key/value doubles and passes the pair to readBinFile. readBinFile writes
 * "<data>.hrf", grouping each "Particles" triples into one frame, then hard-links latest.sim.hrf
 * in the working directory to that output.
 */
import java.io._
import java.lang.{Double => jDouble}
import java.nio.file.Files
import java.text.{DecimalFormat, DecimalFormatSymbols}
import java.util.Locale

import scala.io.Source
import scala.util.Using

object Converter {

  /**
   * Gives one to six fraction digits with a dot separator whatever the default locale, so 2.0
   * prints "2.0".
   */
  val decFmt: DecimalFormat = {
    new DecimalFormat("#####0.0#####", new DecimalFormatSymbols(Locale.ENGLISH))
  }

  def main(args: Array[String]): Unit = {
    val path = new File(if(args.length == 0) "." else args(0))
    // each data file has a companion "<name>.metadata" file; 9 is the length of that suffix
    path.listFiles(new FilenameFilter() {
      override def accept(dir: File, name: String): Boolean = name.endsWith(".metadata")
    }).toList.sorted
      .map(_.getAbsoluteFile)
      .filter(f => new File(path, f.getName.substring(0,f.getName.length-9)).exists())
      .map(f => {
        println("converting "+f.getPath.substring(0,f.getPath.length-9))
        f
      })
      .map(f => (f,
        Using.resource(Source.fromFile(f))(_.getLines.filter(_.contains('=')).map(_.split("=")).foldLeft[Map[String,Double]](Map())((m, a) => m + (a(0) -> a(1).toDouble)))))
      .foreach(t => readBinFile(new File(path, t._1.getName.substring(0,t._1.getName.length-9)).getAbsoluteFile, t._2))
  }

  def readBinFile(file: File, meta: Map[String,Double]): Unit = {
    val begin = System.currentTimeMillis()

    val dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))

    // "Particles" must be present and nonzero, because every modulo below divides by it.
    val frameSize = meta("Particles").toInt
    val outFile = new File(file.getAbsolutePath+".hrf")
    if(outFile.exists()){
      println("skipping "+file)
      dis.close()
      // Returning here also leaves latest.sim.hrf untouched.
      return
    }
    val out = new PrintStream(new BufferedOutputStream(new FileOutputStream(outFile)))
    out.print("{")
    var i = 0
    val sb = new StringBuilder()
    // each particle is three little-endian doubles
    while (dis.available() >= 24) {
      // With frameSize 2, particles a,b,c,d print as {{{a},{b}},{{c},{d}}}.
      if(i % frameSize == 0 && i != 0) sb.append(",")
      if(i % frameSize == 0) sb.append("{")
      sb.append("{")
      sb.append(decFmt.format(jDouble.longBitsToDouble(java.lang.Long.reverseBytes(dis.readLong()))))
      sb.append(",")
      sb.append(decFmt.format(jDouble.longBitsToDouble(java.lang.Long.reverseBytes(dis.readLong()))))
      sb.append(",")
      sb.append(decFmt.format(jDouble.longBitsToDouble(java.lang.Long.reverseBytes(dis.readLong()))))
      i = i+1
      if(i % frameSize ==0)
        sb.append("}}")
      else
        sb.append("},")
      out.print(sb.toString())
      sb.clear()
    }
    out.print("}")
    out.close()
    dis.close()
    println("Finished after "+(System.currentTimeMillis()-begin)+"ms "+file+" ("+meta("Particles").toInt+" Particles * "+meta("Timesteps").toInt+" Timesteps)")
    val latest = new File("latest.sim.hrf")
    // createLink throws if the link path already exists.
    if(latest.exists()) latest.delete()
    Files.createLink(latest.toPath, outFile.toPath)
  }
}
