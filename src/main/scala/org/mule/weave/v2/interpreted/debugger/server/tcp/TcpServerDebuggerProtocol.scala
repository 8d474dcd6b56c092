/*
 * Runs the server end of a debugger link over TCP, sending events and receiving commands as
 * Java-serialized objects. start opens the listening socket and launches a daemon thread that
 * accepts clients, stores the latest one in clientSocket and notifies every registered listener.
 * send and waitForCommand use whatever socket that thread last stored, so a client must have
 * connected first. disconnect, from any thread, sets isStopped, notifies listeners, and closes
 * both sockets.
 */
package org.mule.weave.v2.interpreted.debugger.server.tcp

import org.mule.weave.v2.debugger.client.tcp.TcpClientDebuggerProtocol
import org.mule.weave.v2.debugger.commands.DebuggerCommand
import org.mule.weave.v2.debugger.event.DebuggerEvent
import org.mule.weave.v2.interpreted.debugger.server.ClientConnectionListener
import org.mule.weave.v2.interpreted.debugger.server.DefaultWeaveDebuggingSession
import org.mule.weave.v2.interpreted.debugger.server.ServerDebuggerProtocol

import java.io.IOException
import java.io.ObjectInputFilter
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.ServerSocket
import java.net.Socket

import scala.collection.mutable

class TcpServerDebuggerProtocol(val serverPort: Int = TcpServerDebuggerProtocol.DEFAULT_PORT) extends ServerDebuggerProtocol {

  var serverSocket: ServerSocket = _

  var clientSocket: Socket = _

  /**
   * Volatile because the accept thread reads it while disconnect writes it from other threads; it
   * starts true so nothing runs before start.
   */
  @volatile var isStopped: Boolean = true

  var listener: mutable.Seq[ClientConnectionListener] = mutable.Seq()

  override def addClientConnectionListener(clientConnectionListener: ClientConnectionListener): Unit = listener = listener :+ clientConnectionListener

  override def send(event: DebuggerEvent): Unit = {
    // A new stream per event writes a fresh stream header each time, so the reader needs one new
    // input stream per object.
    val outputStream = new ObjectOutputStream(clientSocket.getOutputStream)
    outputStream.writeObject(event)
    outputStream.flush()
  }

  override def waitForCommand(): DebuggerCommand = {
    try{
      if(clientSocket != null) {
        val inputStream = new ObjectInputStream(clientSocket.getInputStream)
        // The filter applies during readObject; a rejected class raises InvalidClassException, an
        // IOException, so the call returns null.
        inputStream.setObjectInputFilter(TcpServerDebuggerProtocol.COMMAND_FILTER)
        inputStream.readObject() match {
          case command: DebuggerCommand => command
          // Any non-command object also gives null, the same result as no client or a dropped
          // connection.
          case _ => null
        }
      } else {
        null
      }
    } catch {
      //Connection with the client was interrupted probably due a client disconnection
      case ioException: IOException =>
        //TODO: add log
        null
    }

  }

  override def disconnect(): Unit = {
    this.synchronized {
      // Set before closing, so the accept loop exits instead of waiting for another client.
      isStopped = true
      if (clientSocket != null) {
        try {
          listener.foreach(connectionListener => connectionListener.onClientDisconnected())
          clientSocket.close()
        } catch {
          case e: IOException =>
            //TODO: add log
        }
        clientSocket = null
      }
      if (serverSocket != null) {
        try {
          serverSocket.close()
        } catch {
          case e: IOException =>
            //TODO: add log
        }
        serverSocket = null
      }
    }
  }

  override def start(session: DefaultWeaveDebuggingSession): Unit = {
    createServerSocket()
    isStopped = false
    val runner = new java.lang.Thread(new Runnable {
      override def run(): Unit = {
        while (!isStopped) {
          try {
            println("Starting server  at  : " + serverPort)
            // Blocks until a client connects; each new connection replaces the socket that send
            // and waitForCommand use.
            clientSocket = serverSocket.accept()
            if (clientSocket != null) {
              val address = clientSocket.getInetAddress
              if(address != null) {
                println("Client connected " + address.getHostAddress)
              }
            }
            listener.foreach(connectionListener => connectionListener.onClientConnected())
          } catch {
            // This also fires when disconnect closes the server socket under a blocked accept;
            // isStopped is then true, so the loop ends.
            case e: IOException =>
              //TODO: add log
              disconnect()
          }
        }
      }
    }, "Debugger Server Poll")
    // A daemon thread does not keep the JVM alive after the program finishes.
    runner.setDaemon(true)
    runner.start()
  }

  private def createServerSocket(): Unit = {
    try {
      serverSocket = new ServerSocket(serverPort)
    }
    catch {
      case e: IOException => {
        // Thrown before isStopped is cleared, so a busy port means start fails and no thread
        // starts.
        throw new RuntimeException("Cannot open port " + serverPort, e)
      }
    }
  }
}

object TcpServerDebuggerProtocol {

  /**
   * Shares the client's default, so both ends agree without configuration.
   */
  val DEFAULT_PORT: Int = TcpClientDebuggerProtocol.DEFAULT_PORT

  // Commands come from the network: only the project's, Java's and Scala's own classes are read.
  val COMMAND_FILTER: ObjectInputFilter = ObjectInputFilter.Config.createFilter("org.mule.weave.v2.**;java.lang.*;java.util.*;scala.**;!*")

  def apply(serverPort: Int = DEFAULT_PORT): TcpServerDebuggerProtocol = new TcpServerDebuggerProtocol(serverPort)

}
