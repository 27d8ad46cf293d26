/*
 * Wraps a native timing library and works out the host's MAC address from the output of platform
 * network commands. Constructors load the "jperflib" library at most once per loaded class, call
 * its static init, and then check that its reported version equals PerfTimesVersion, throwing
 * UnsatisfiedLinkError on a mismatch. MAC lookup picks a command from the operating system name,
 * captures its output through RunIfConfigCommand, and passes the text to a platform parser built
 * on extractMacAddress. Failures are retried with another command path and then with a local
 * MAC_ADDRESS file, and the result is kept in a static field. main is a command-line test driver
 * that exercises both parts.
 */
package com.sap.bc.krn.perf;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * Extends Thread so that main can start extra instances whose run() busy-waits, loading the CPU
 * while CPU-time readings are taken. The static PerfTimesVersion is the native library version
 * that every instance requires.
 */
public class PerfTimes extends Thread
{
/* **************************************************************************
 * Java wrapper around the native Perf*Lib library
 * - loads the native library
 * - coordinates the version between java code and native library
 * **************************************************************************
 */
    static int        PerfTimesVersion    = 3;


//----------------------------------------------------------------------------
//----------------------------------------------------------------------------
//
    private       void   internal_TRC(String s) {/* do nothing */};//used by other methods
          /*****************************/
    private       void   TRC          (String s) {};//  debug message
          /*****************************/
    private       void   TRC1         (String s) {};//  high priority debug
          /*****************************/
    private       void   TRC3         (String s) {};//  low priority debug
          /*****************************/
    private       void   TRCERR       (String s) {internal_TRC(s);};//  error message
          /*****************************/

//----------------------------------------------------------------------------
//----------------------------------------------------------------------------
//
    private        void   loadNativeLayer(String caller)
    {                                        // *
     // The static InitDone flag limits System.loadLibrary and init() to the first successful call;
     // later constructors skip both. loadLibrary must come first because init is itself native and
     // cannot be linked before the library is loaded. The library name is mapped to a platform
     // file name and searched on java.library.path.
     if ( ! InitDone )                       // *
     {                                       // *
      System.loadLibrary("jperflib");        // *
      init();                                // *
      // Set only after both steps return. If loadLibrary or init throws, the flag stays false, and
      // the next constructor tries the load again.
      InitDone = true;                       // *
     }                                       // *
    }                                        // *
    /**
     * Static, so it is shared by all instances. Its read and write happen inside the constructors'
     * synchronized blocks.
     */
    private static boolean InitDone = false; // *
                                             // *
//----------------------------------------------------------------------------
//----------------------------------------------------------------------------
//
    public PerfTimes ()                           // * PerfTimes()
    {
        // The lock on PerfSync.o serialises load-and-check across threads, so two constructors
        // cannot both see InitDone false and load twice. The constructor throws
        // UnsatisfiedLinkError when the library cannot be found or reports a different version.
        synchronized ( PerfSync.o ) {
            loadNativeLayer("PerfTimes()");
            // Runs for every instance, not only the first, because the NativeLib* fields it fills
            // are instance fields. Each object gets its own copy of the native info and its own
            // version check.
            checkNativeLayer();
        }
    }

    /**
     * Passing true skips both the load and the version check, so the object can be used for the
     * Java-only MAC lookup even where the library is missing. main relies on this for its first
     * MAC query. Native methods on such an object work only if another instance has already loaded
     * the library.
     */
    public PerfTimes ( boolean onlyJavastuff )    // * PerfTimes()
    {
        synchronized ( PerfSync.o ) {
            if ( ! onlyJavastuff )
            {
                loadNativeLayer("PerfTimes(NoNative=false)");
                checkNativeLayer();
            }
        }
    }

    /**
     * Only prints a banner naming the failed command and the one to try next. The caller runs the
     * retry itself.
     */
    private void tell2ndAttempt(String cmd_failed, String cmd_retry)
    {
          System.out.println("*************************************************************");
          System.out.println("**                                                         **");
          System.out.println("** getMacAddress() failed with " + cmd_failed);
          System.out.println("**                                                         **");
          System.out.println("** trying a 2nd attempt with " + cmd_retry);
          System.out.println("**                                                         **");
          System.out.println("*************************************************************");
    }
    private void tell2ndAttemptSuccessful(String cmd_used)
    {
          System.out.println("*************************************************************");
          System.out.println("**                                                         **");
          System.out.println("** successful 2nd attempt, got mac address with " + cmd_used);
          System.out.println("**                                                         **");
          System.out.println("*************************************************************");
    }

    /**
     * Static cache shared by all instances. getMacAddress treats any non-null value as final,
     * including the marker strings "not_impl_yet" and "mac_adr_fail" stored on failure. After a
     * failed lookup, later calls return that marker instead of throwing again.
     */
    static String   macAddress=null;

    /**
     * Passes null for both arguments, so the OS name comes from the os.name property and each
     * platform's default command list is used.
     */
    public String getMacAddress () throws IOException
    {
        return getMacAddress(null, null);
    }

    /**
     * Picks a command and a parser by the prefix of the OS name and stores the parsed MAC in the
     * static cache. A parse failure on a known platform falls through to the outer catch, which
     * tries the MAC_ADDRESS file once. An unknown platform reads that file directly. A non-null
     * opsy overrides os.name, and a non-null cmd replaces the default command list with a single
     * attempt.
     */
    public String getMacAddress (String opsy, String cmd) throws IOException
    {
       // Once the cache is filled, opsy and cmd are ignored. A second call with different
       // arguments still returns the first result.
       if (macAddress==null)
       {
         // A relative path, resolved against the process working directory. It is passed to cat,
         // and getAbsolutePath in the banners shows the user where the file is expected.
         File macAddrFile = new File("MAC_ADDRESS");
         String myOpsy;
         // The override only chooses the parser and command. RunIfConfigCommand still reads the
         // real os.name to decide how to decode the output.
         if (opsy==null)
         {
                          myOpsy = System.getProperty("os.name");
         } else           myOpsy = opsy;
         // Only ParseException is caught at this level. An IOException from starting a command
         // (for example, the executable is missing) or an UnknownHostException from getLocalHost
         // leaves the method at once, with no retry and no file fallback.
         try {
              if (myOpsy.startsWith("Windows"))
              {
                 // Windows gets one attempt. If windowsParseMacAddress throws, control goes
                 // straight to the outer file fallback.
                 if (cmd==null) cmd = "ipconfig /all";
                 macAddress = windowsParseMacAddress ( RunIfConfigCommand(cmd) );

              } else
              if (myOpsy.startsWith("Linux"))
              {
                 // With the default, /sbin/ifconfig is tried first and then plain "ifconfig",
                 // found through PATH. An explicit cmd gets only the single call further down.
                 if (cmd==null)
                 {
                         String ifconfexec  = "/sbin/";
                              ifconfexec += "ifconfig";
                    String cmd2="ifconfig"; // retry with path in env
                  try {
                    macAddress = linuxParseMacAddress ( RunIfConfigCommand(ifconfexec) );
                  }
          catch (ParseException e) {tell2ndAttempt(ifconfexec, cmd2);
                    // Retry after the absolute path gave unparsable output. If this parse also
                    // throws, the ParseException skips the success banner and reaches the outer
                    // catch.
                    macAddress = linuxParseMacAddress ( RunIfConfigCommand(cmd2      ) );
                  tell2ndAttemptSuccessful(cmd2);}
                 } else
                 {
                    macAddress =   linuxParseMacAddress ( RunIfConfigCommand(cmd      ) );

                 }

              } else
              if (myOpsy.startsWith("OSF1")) //HP Tru64 Unix (Digital Unix)
              {
                 // Same two-step pattern as Linux: /usr/sbin/netstat -i first, then netstat -i
                 // from PATH, with both outputs handed to osf1ParseMacAddress.
                 if (cmd==null)
                 {
                         String netstat  =  "/usr/sbin/";
                              netstat += "netstat -i";
                    String cmd2="netstat -i"; // retry with path in env
                  try {
                    macAddress = osf1ParseMacAddress  ( RunIfConfigCommand(netstat) );
                  }
          catch (ParseException e) {tell2ndAttempt(netstat, cmd2);
                    macAddress = osf1ParseMacAddress  ( RunIfConfigCommand(cmd2      ) );
                  tell2ndAttemptSuccessful(cmd2);}
                 } else
                 {
                    macAddress =   osf1ParseMacAddress ( RunIfConfigCommand(cmd      ) );

                 }

              } else
              if (myOpsy.startsWith("HP-UX"))
              {
                 // Same two-step pattern: /usr/sbin/lanscan -a first, then lanscan -a from PATH,
                 // with both outputs parsed by hpuxParseMacAddress.
                 if (cmd==null)
                 {
                         String lanscan     = "/usr/sbin/";
                              lanscan      += "lanscan -a";
                    String cmd2="lanscan -a"; // retry with path in env
                  try {
                    macAddress = hpuxParseMacAddress  ( RunIfConfigCommand(lanscan ) );
                  }
          catch (ParseException e) {tell2ndAttempt(lanscan, cmd2);
                    macAddress = hpuxParseMacAddress  ( RunIfConfigCommand(cmd2    ) );
                  tell2ndAttemptSuccessful(cmd2);}
                 } else
                 {
                    macAddress =   hpuxParseMacAddress( RunIfConfigCommand(cmd      ) );
                 }

              } else
              if (myOpsy.startsWith("SunOS"))
              {

                 // Up to four commands, in this order: /usr/sbin/arp <host>, arp <host>, arp -a,
                 // /usr/sbin/arp -a. Each ParseException moves on to the next, and the fourth
                 // failure reaches the outer catch.
                 if (cmd==null)

                 {
                    String Solaris9   = "/usr/sbin/";
                    // getLocalHost can throw UnknownHostException. That is an IOException, not a
                    // ParseException, so it ends the method before any command runs.
                    String cmd1      = Solaris9 + "arp " +InetAddress.getLocalHost().getHostName();
                    String cmd2      = "arp " +InetAddress.getLocalHost().getHostName(); // retry with path in env
                  try {
                    macAddress = sunParseMacAddress ( RunIfConfigCommand(cmd1) );
                  }
          catch (ParseException excep1) {
             try  {tell2ndAttempt(cmd1, cmd2);
                    macAddress = sunParseMacAddress ( RunIfConfigCommand(cmd2) );
                  tell2ndAttemptSuccessful(cmd2);
             }
          catch (ParseException excep2) {
                    // cmd1 is moved forward so that the next banner names the command that just
                    // failed, not the first one.
                    cmd1=cmd2;
                    cmd2="arp -a"; // retry with path in env
             try  {tell2ndAttempt(cmd1, cmd2);
                    macAddress = sunParseMacAddress ( RunIfConfigCommand(cmd2) );
                  tell2ndAttemptSuccessful(cmd2);
             }
          catch (ParseException excep3) {
                    cmd1=cmd2;
                    // Last attempt in the chain. It has no catch of its own, so a failure here
                    // goes to the outer file fallback.
                    cmd2=Solaris9 + "arp -a";
                  tell2ndAttempt(cmd1, cmd2);
                    macAddress = sunParseMacAddress ( RunIfConfigCommand(cmd2) );
                  tell2ndAttemptSuccessful(cmd2);}
          }}
                 } else
                 {
                    macAddress =   sunParseMacAddress( RunIfConfigCommand(cmd) );
                 }

              } else
              if (myOpsy.startsWith("AIX"))
              {
                 // The order is reversed against the other platforms: plain "netstat -i" from PATH
                 // runs first, and /bin/netstat -i is the retry.
                 if (cmd==null)
                 {
            String aix = "/bin/";
                        String exString = "netstat -i";
                        String exString2 = aix + exString;
          try   {
                        macAddress = aixParseMacAddress( RunIfConfigCommand(exString) );
                  } catch (ParseException excep1) {
                        tell2ndAttempt(exString, exString2);
                        macAddress = aixParseMacAddress( RunIfConfigCommand(exString2) );
                        tell2ndAttemptSuccessful(exString2);
                  }
                 } else
                 {
                    macAddress =   aixParseMacAddress( RunIfConfigCommand(cmd) );
                 }

              } else
              if (myOpsy.startsWith("OS/400"))
              {
                 // One fixed default command, with no path retry. A parse failure goes to the
                 // outer file fallback.
                 if (cmd==null) cmd = "SAPIPCFG";
                   macAddress = os400ParseMacAddress ( RunIfConfigCommand(cmd) );

              } else
              if (myOpsy.startsWith("z/OS"))
              {
                 // The local IP address is appended as the argument. The plain command name is
                 // tried before the full /usr/lpp/tcpip/bin path.
                 if (cmd==null)
                 {
                   String os390= "/usr/lpp/tcpip/bin/";
                           String exString2 = os390 + "onetstat -R " +InetAddress.getLocalHost().getHostAddress();
                           String exString = "onetstat -R " +InetAddress.getLocalHost().getHostAddress();
                   try   {
                           macAddress = os390ParseMacAddress( RunIfConfigCommand(exString) );
                         } catch (ParseException excep1) {
                           tell2ndAttempt(exString, exString2);
                           macAddress = os390ParseMacAddress( RunIfConfigCommand(exString2) );
                           tell2ndAttemptSuccessful(exString2);
                         }
                 } else
                 {
                    macAddress =   os390ParseMacAddress( RunIfConfigCommand(cmd) );
                 }

              } else
              {
                       // File.toString gives the path as constructed, so the default becomes "cat
                       // MAC_ADDRESS", which cat resolves relative to the working directory.
                       if ( cmd == null ) cmd = "cat " + macAddrFile;
                       try {
                       System.out.println("*************************************************************");
                       System.out.println("**                                                         **");
                       System.out.println("** getMacAddress()  for this platform not implemented yet  **");
                       System.out.println("**                                                         **");
                       System.out.println("** trying to get mac address from                          **");
                       System.out.println("** file " + macAddrFile.getAbsolutePath());
                       System.out.println("**                                                         **");
                       System.out.println("*************************************************************");
                       // voidParseMacAddress accepts only a line that holds both the local host
                       // name and a MAC, which matches the "<hostname> xx:xx:xx:xx:xx:xx" layout
                       // the banner suggests.
                       macAddress = voidParseMacAddress( RunIfConfigCommand(cmd) );
                       System.out.println("*************************************************************");
                       System.out.println("**                                                         **");
                       System.out.println("** successful, got mac address from                        **");
                       System.out.println("** file " +macAddrFile.getAbsolutePath());
                       System.out.println("**                                                         **");
                       System.out.println("*************************************************************");
                       } catch (ParseException parseEx2 )
                       {
                       // Because this ParseException is handled here, the outer catch never runs
                       // for an unknown platform, so the file is not read a second time. The
                       // thrown IOException is not a ParseException and therefore leaves the
                       // method, but the marker stays cached.
                       macAddress="not_impl_yet";
                           System.out.println("*************************************************************");
                           System.out.println("**                                                         **");
                           System.out.println("** Suggested workaround:                                   **");
                           System.out.println("**                                                         **");
                           System.out.println("** create a file " + macAddrFile.getAbsolutePath());
                           System.out.println("** with hostname and mac address in the following format:  **");
                           System.out.println("** <hostname> xx:xx:xx:xx:xx:xx                            **");
                           System.out.println("**                                                         **");
                           System.out.println("*************************************************************");
                               macAddress="not_impl_yet";
                               throw new IOException("unknown operating system: "+myOpsy);
                       }
              }
         } catch (ParseException parseEx)
              {
                       // Reached only when a known platform's command or commands produced output
                       // that its parser rejected. The MAC_ADDRESS file is read once with cat, in
                       // the same format as the unknown-platform branch.
                       String catCmd = "cat " + macAddrFile;
                       try {
                       System.out.println("*************************************************************");
                       System.out.println("**                                                         **");
                       System.out.println("** getMacAddress() failed                                  **");
                       System.out.println("**                                                         **");
                       System.out.println("** trying to get mac address from                          **");
                       System.out.println("** file " + macAddrFile.getAbsolutePath());
                       System.out.println("**                                                         **");
                       System.out.println("*************************************************************");
                       macAddress = voidParseMacAddress( RunIfConfigCommand(catCmd) );
                       System.out.println("*************************************************************");
                       System.out.println("**                                                         **");
                       System.out.println("** successful, got mac address from                        **");
                       System.out.println("** file " + macAddrFile.getAbsolutePath());
                       System.out.println("**                                                         **");
                       System.out.println("*************************************************************");
                       // Returns here directly, so the final return below is used only by paths
                       // that did not enter this catch.
                       return macAddress;
                       } catch (ParseException parseEx2 )
                       {
                           System.out.println("*************************************************************");
                           System.out.println("**                                                         **");
                           System.out.println("** Suggested workaround:                                   **");
                           System.out.println("**                                                         **");
                           System.out.println("** create file " + macAddrFile.getAbsolutePath());
                           System.out.println("** with hostname and mac address in the following format:  **");
                           System.out.println("** <hostname> xx:xx:xx:xx:xx:xx                            **");
                           System.out.println("**                                                         **");
                           System.out.println("*************************************************************");
                           // The marker is cached before the throw. The IOException carries the
                           // message of the original command-output failure (parseEx), not the
                           // failure to parse the file.
                           macAddress="mac_adr_fail";
                           parseEx.printStackTrace();
                           throw new IOException(parseEx.getMessage());
         }
    }
       }
       return macAddress;
    }

   /**
    * Takes the two characters at offsets 0, 3, 6, 9, 12 and 15, which drops one separator between
    * each pair, then uppercases the result. For example, "00:1a:2b:3c:4d:5e" gives "001A2B3C4D5E".
    * The input must be at least 17 characters long, or substring throws.
    */
   private String condenseMacAddress(String macAddress)
   {
     String result = "";
     for (int index = 0; index < 6; index++)
     {
       result = result + macAddress.substring(index*3, index*3+2);
     }
     return result.toUpperCase();
   }

   /**
    * Accepts only uppercase A-F. Callers uppercase the text first, which extractMacAddress does
    * before any test.
    */
   private boolean isHex (char ch)
   {
     return (( ch >= 'A' && ch <= 'F' ) || ( ch >= '0' && ch <= '9' ));
   }

   /**
    * Scans a line for six hex groups of one or two characters, each pair joined by sepChr, and
    * returns them as 12 uppercase hex digits, with one-digit groups zero-padded. It returns null
    * when no candidate passes. For example, "ETHER 8:0:20:a:b:c" gives "0800200A0B0C". When a
    * candidate fails, the scan restarts just after its first separator, so a MAC can still be
    * found later in the same line.
    */
   private String extractMacAddress(String line, char sepChr)
   {
     String remainingLine = line.toUpperCase();
     String condensedMacAddr = null;
     boolean macAdrInvalid = false;
     boolean trc = false;
     // Eleven characters is the shortest possible candidate: six single digits plus five
     // separators, as in "0:0:0:0:0:0".
     while (remainingLine.length() >= 11)
     {
       condensedMacAddr = null;
       // When a later separator is missing, indexOf returns -1. The next search then restarts from
       // index 0, and the spacing checks below reject the candidate.
       int colon1 = remainingLine.indexOf(sepChr);
       int colon2 = remainingLine.indexOf(sepChr, colon1 + 1);
       int colon3 = remainingLine.indexOf(sepChr, colon2 + 1);
       int colon4 = remainingLine.indexOf(sepChr, colon3 + 1);
       int colon5 = remainingLine.indexOf(sepChr, colon4 + 1);
       if (trc) System.out.println("line: " + remainingLine + " length:" + remainingLine.length());
       if (trc) System.out.println("Colon1: " + colon1 + " Colon2: " + colon2 + " Colon3: " + colon3 + " Colon4: " + colon4 + " Colon5: " + colon5);
       if (colon1 >= 0)
       {
         // Each gap between separators must be 2 or 3 positions wide, which means a group of 1 or
         // 2 characters. colon1 >= 1 guarantees at least one character before the first separator,
         // and the last test guarantees at least one after the fifth.
         if (colon1 >= 1 && colon2 >= colon1 + 2 && colon2 <= colon1 + 3
             && colon3 >= colon2 + 2 && colon3 <= colon2 + 3
             && colon4 >= colon3 + 2 && colon4 <= colon3 + 3
             && colon5 >= colon4 + 2 && colon5 <= colon4 + 3
             && colon5 + 1 < remainingLine.length())
         {
           String a0 = null, a1 = null, a2 = null, a3 = null, a4 = null, a5 = null;
           // The first group takes two characters only when there are two before the separator and
           // the further one is hex. Otherwise it takes one character. When colon1 is 1, only one
           // character exists.
           if (colon1 != 1 && isHex(remainingLine.charAt(colon1-2)))
           {
             a0 = remainingLine.substring(colon1-2, colon1);
           }
           else
           {
             a0 = remainingLine.substring(colon1-1, colon1);
           }
           if (trc) System.out.println(" A0: <" + a0 + ">");
           a1 = remainingLine.substring(colon1+1, colon2);
           if (trc) System.out.println(" A1: <" + a1 + ">");
           a2 = remainingLine.substring(colon2+1, colon3);
           if (trc) System.out.println(" A2: <" + a2 + ">");
           a3 = remainingLine.substring(colon3+1, colon4);
           if (trc) System.out.println(" A3: <" + a3 + ">");
           a4 = remainingLine.substring(colon4+1, colon5);
           if (trc) System.out.println(" A4: <" + a4 + ">");
           // Mirrors the first-group rule: two characters when a second hex digit follows,
           // otherwise one. For example, "…:4D:5E" gives "5E", while a line ending in "…:B:C"
           // gives "C".
           if (remainingLine.length() >= colon5 + 3 && isHex(remainingLine.charAt(colon5+2)))
           {
             a5 = remainingLine.substring(colon5+1, colon5+3);
           }
           else
           {
             a5 = remainingLine.substring(colon5+1, colon5+2);
           }
           if (trc) System.out.println(" A5: <" + a5 + ">");
           // Every group is exactly 1 or 2 characters here, so each branch adds exactly two
           // digits. The condensed string is therefore always 12 characters long, which the hex
           // check below relies on.
           if (a0.length() == 2)
           {
             condensedMacAddr = a0;
           }
           else
           {
             if (a0.length() == 1)
             {
               condensedMacAddr = "0" + a0;
             }
           }
           if (trc) System.out.println(" MacAdr: <" + condensedMacAddr + ">");
           if (a1.length() == 2)
           {
             condensedMacAddr = condensedMacAddr + a1;
           }
           else
           {
             if (a1.length() == 1)
             {
               condensedMacAddr = condensedMacAddr + "0" + a1;
             }
           }
           if (trc) System.out.println(" MacAdr: <" + condensedMacAddr + ">");
           if (a2.length() == 2)
           {
             condensedMacAddr = condensedMacAddr + a2;
           }
           else
           {
             if (a2.length() == 1)
             {
               condensedMacAddr = condensedMacAddr + "0" + a2;
             }
           }
           if (trc) System.out.println(" MacAdr: <" + condensedMacAddr + ">");
           if (a3.length() == 2)
           {
             condensedMacAddr = condensedMacAddr + a3;
           }
           else
           {
             if (a3.length() == 1)
             {
               condensedMacAddr = condensedMacAddr + "0" + a3;
             }
           }
           if (trc) System.out.println(" MacAdr: <" + condensedMacAddr + ">");
           if (a4.length() == 2)
           {
             condensedMacAddr = condensedMacAddr + a4;
           }
           else
           {
             if (a4.length() == 1)
             {
               condensedMacAddr = condensedMacAddr + "0" + a4;
             }
           }
           if (trc) System.out.println(" MacAdr: <" + condensedMacAddr + ">");
           if (a5.length() == 2)
           {
             condensedMacAddr = condensedMacAddr + a5;
           }
           else
           {
             if (a5.length() == 1)
             {
               condensedMacAddr = condensedMacAddr + "0" + a5;
             }
           }
           if (trc) System.out.println(" MacAdr: <" + condensedMacAddr + ">");
           macAdrInvalid = false;
           // Rejects candidates whose groups contain non-hex characters, such as " X" or "G1".
           // Only all-hex candidates are returned.
           for (int i = 0; i < 12; i++)
           {
             if (!isHex(condensedMacAddr.charAt(i)))
             {
               if (trc) System.out.println("macAdrInvalid: " + macAdrInvalid);
               macAdrInvalid = true;
             }
           }
           if (!macAdrInvalid)
           {
             return condensedMacAddr;
           }
         }
         // Restarts just past the first separator. For example, "TIME 12:30:45 00:1A:2B:3C:4D:5E"
         // fails at 12:30 and at 30:45 because the gaps are too wide, and then succeeds on the
         // remainder "45 00:1A…" with "001A2B3C4D5E".
         remainingLine = remainingLine.substring(colon1+1);
       }
       else
       {
         // No separator is left in the rest of the line, so no further candidate can exist.
         return null;
       }
     }
     return null;
   }

    /**
     * Starts the command and returns everything it writes to standard output as one String,
     * decoded according to the real os.name. Standard error is not read.
     */
    private String RunIfConfigCommand(String cmd) throws IOException
    {
       // Runtime.exec(String) splits the command at whitespace and runs it without a shell, so
       // pipes, redirection and wildcards in cmd are passed through as literal arguments.
       Process process = Runtime.getRuntime().exec(cmd);
       // Checks the JVM's actual OS name, not the opsy passed to getMacAddress, so an override
       // changes only the parser and not the decoding.
       if (System.getProperty("os.name").startsWith("OS/400"))
       {
         // Decodes as Cp500, an EBCDIC code page. Only the first line of output is returned, so
         // os400ParseMacAddress sees that single line. readLine returns null when there is no
         // output at all.
         BufferedReader isr = new BufferedReader(
                 new InputStreamReader(process.getInputStream(), "Cp500"));
           String readLine = isr.readLine();
           isr.close();
           return readLine;
       }
       else if (System.getProperty("os.name").startsWith("z/OS"))
       {
         int c;
         BufferedReader isr = new BufferedReader(
                   new InputStreamReader(process.getInputStream(), "Cp500"));
         // Unlike the OS/400 branch, reads the whole output, decoded as Cp500, so the z/OS parser
         // can search all lines.
         StringBuffer buffer = new StringBuffer();
         while ((c = isr.read()) != -1)
         {
           buffer.append((char)c);
         }
         String readLine = buffer.toString();
         isr.close();
         return readLine;
       }
       else
       {
         int c;
         InputStream bis = new BufferedInputStream(
                                   process.getInputStream());
         StringBuffer stringBuffer = new StringBuffer();
         while ( (c=bis.read()) != -1 )
         {
           // Each byte is cast straight to a char, giving values 0 to 255 with no charset
           // decoding. This keeps ASCII text intact.
           stringBuffer.append((char)c);
         }
         String readLine = stringBuffer.toString();
         bis.close();
         return readLine;
       }
    }

    private String linuxParseMacAddress (String parseString) throws ParseException
    {
       String ipAddress=null;
       try   {
               // An unresolvable local host is turned into a ParseException, so getMacAddress
               // handles it like unparsable output and tries the file fallback.
               ipAddress = java.net.InetAddress.getLocalHost().getHostAddress();
             }
       catch (UnknownHostException uhEx) {
               uhEx.printStackTrace();
               throw new ParseException(uhEx.getMessage(),0);
             }
       StringTokenizer tokenizer = new StringTokenizer(parseString, "\n");
       String readLine = null;
       String lastMac = null;
       String firstMac = null;
       while(tokenizer.hasMoreTokens())
       {
       readLine = tokenizer.nextToken().trim();
       // A plain substring test, so the address may appear anywhere in the trimmed line.
       boolean isIPAddress = readLine.indexOf(ipAddress)>=0;
       if (isIPAddress && lastMac!=null) {return lastMac;}
       else {
             String macAdr = extractMacAddress(readLine, ':');
             if (macAdr!=null) {lastMac = macAdr;}
             // firstMac keeps the first MAC found, because lastMac stays null until a MAC has
             // been seen.
             if (firstMac==null) { firstMac=lastMac;}
             }
       }
       // Used when the IP line came before any MAC or never appeared. If no line held a MAC at
       // all, the exception below is thrown.
       if (firstMac!=null) {return firstMac;}
       ParseException parseExcep = new ParseException(
                   "cannot read MAC address for "+ipAddress+
                   " from ["+parseString+"]",0);
       parseExcep.printStackTrace();
       throw parseExcep;
    }

    /**
     * Same last-MAC-before-match logic as linuxParseMacAddress, but the line being matched must
     * contain the local host name instead of the IP address.
     */
    private String osf1ParseMacAddress (String parseString) throws ParseException
    {
       String hostName=null;
       try   {
               hostName = java.net.InetAddress.getLocalHost().getHostName();
             }
       catch (UnknownHostException uhEx) {
               uhEx.printStackTrace();
               throw new ParseException(uhEx.getMessage(),0);
             }
       StringTokenizer tokenizer = new StringTokenizer(parseString, "\n");
       String readLine = null;
       String lastMac = null;
       String firstMac = null;
       while(tokenizer.hasMoreTokens()) {
         readLine = tokenizer.nextToken().trim();
         boolean holdsHostName = readLine.indexOf(hostName)>=0;
         if (holdsHostName && lastMac!=null) {return lastMac;}
         else {
               String macAdr = extractMacAddress (readLine, ':');
               if (macAdr!=null) {lastMac = macAdr;}
               if (firstMac==null) { firstMac=lastMac;}
               }
       }
       if (firstMac!=null) {return firstMac;}
       ParseException parseExcep = new ParseException(
                   "cannot read MAC address for "+hostName+
                   " from ["+parseString+"]",0);
       parseExcep.printStackTrace();
       throw parseExcep;
    }

    /**
     * Returns the MAC only from a line that contains both the local host name and a MAC. Unlike
     * the Linux parser, there is no first-MAC fallback, so output without such a line always
     * throws.
     */
    private String sunParseMacAddress (String parseString) throws ParseException
    {
       String hostName=null;
       try   {
               hostName = java.net.InetAddress.getLocalHost().getHostName();
             }
       catch (UnknownHostException uhEx) {
               uhEx.printStackTrace();
               throw new ParseException(uhEx.getMessage(),0);
             }
       StringTokenizer tokenizer = new StringTokenizer(parseString, "\n");
       String readLine = null;
       while(tokenizer.hasMoreTokens())
       {
         readLine = tokenizer.nextToken().trim();
         boolean holdsHostName = readLine.indexOf(hostName)>=0;
         String macAdr = extractMacAddress(readLine, ':');
         if (holdsHostName && macAdr!=null)
           return macAdr;
       }
       ParseException parseExcep = new ParseException(
                      "cannot read MAC address for "+hostName+
                      " from ["+parseString+"]",0);
       parseExcep.printStackTrace();
       throw parseExcep;
    }

    /**
     * Uses '.' as the separator and returns the first MAC found on any line; the host name is used
     * only in the error message. For example, "2.60.8C.2F.39.A" is padded to "02608C2F390A".
     */
    private String aixParseMacAddress (String parseString) throws ParseException
    {
       String hostName=null;
       try   {
               hostName = java.net.InetAddress.getLocalHost().getHostName();
             }
       catch (UnknownHostException uhEx) {
               uhEx.printStackTrace();
               throw new ParseException(uhEx.getMessage(),0);
             }
       StringTokenizer tokenizer = new StringTokenizer(parseString, "\n");
       while(tokenizer.hasMoreTokens())
       {
       String macAdr = extractMacAddress(tokenizer.nextToken().trim(), '.');
       if (macAdr!=null) return macAdr;
       }
       ParseException parseExcep = new ParseException(
                     "cannot read MAC address for "+hostName+
                     " from ["+parseString+"]",0);
       parseExcep.printStackTrace();
       throw parseExcep;
    }

    /**
     * Takes the trimmed text after "0x" on each line and returns the first result exactly 12
     * characters long, as printed. It is not uppercased and not checked for hex, unlike
     * extractMacAddress results. The host name appears only in the error message.
     */
    private String hpuxParseMacAddress (String parseString) throws ParseException
    {
       String hostName=null;
       try  {
            hostName = java.net.InetAddress.getLocalHost().getHostName();
            }
       catch(UnknownHostException uhEx) {
            uhEx.printStackTrace();
            throw new ParseException(uhEx.getMessage(),0);
            }
       StringTokenizer tokenizer = new StringTokenizer(parseString, "\n");
       while(tokenizer.hasMoreTokens())
       {
         String tokenizedString = tokenizer.nextToken().trim();
         int addressIndex = tokenizedString.indexOf("0x");
         String macAdr = tokenizedString.substring(addressIndex+2).trim();
         if (hpuxIsMacAddress(macAdr)) return macAdr;
       }
       ParseException parseExcep = new ParseException(
                    "cannot read MAC address for "+hostName+
                    " from ["+parseString+"]",0);
       parseExcep.printStackTrace();
       throw parseExcep;
    }

    /**
     * The only test is the length. The content is not checked for hex digits.
     */
    private boolean hpuxIsMacAddress (String string)
    {
       if (string.length() != 12) return false;
       return true;
    }

    /**
     * Same last-MAC-before-match logic as linuxParseMacAddress, but with '-' as the separator, and
     * a line counts only when it ends with the local IP address.
     */
    private String windowsParseMacAddress (String parseString) throws ParseException
    {
       String ipAddress=null;
       try   {
               ipAddress = java.net.InetAddress.getLocalHost().getHostAddress();
             }
       catch (UnknownHostException uhEx) {
               uhEx.printStackTrace();
               throw new ParseException(uhEx.getMessage(),0);
             }
       StringTokenizer tokenizer = new StringTokenizer(parseString, "\n");
       String readLine = null;
       String lastMac = null;
       String firstMac = null;
       while(tokenizer.hasMoreTokens())
       {
       readLine = tokenizer.nextToken().trim();
       // endsWith is stricter than the contains test in the Linux parser: the address must be the
       // last thing on the trimmed line.
       boolean isIPAddress = readLine.endsWith(ipAddress);
       if (isIPAddress && lastMac!=null) {return lastMac;}
       else {
             String macAdr = extractMacAddress(readLine, '-');
             if (macAdr!=null) {lastMac = macAdr;}
             if (firstMac==null) { firstMac=lastMac;}
             }
       }
       if (firstMac!=null) {return firstMac;}
       ParseException parseExcep = new ParseException(
                   "cannot read MAC address from ["+parseString+"]",0);
       parseExcep.printStackTrace();
       throw parseExcep;
    }

    /**
     * Returns the first MAC on any line; the IP address is used only in the error message. With
     * output from RunIfConfigCommand on OS/400, only one line is ever searched.
     */
    private String os400ParseMacAddress (String parseString) throws ParseException
    {
       String ipAddress=null;
       try   {
               ipAddress = java.net.InetAddress.getLocalHost().getHostAddress();
             }
       catch (UnknownHostException uhEx) {
               uhEx.printStackTrace();
               throw new ParseException(uhEx.getMessage(),0);
             }
       StringTokenizer tokenizer = new StringTokenizer(parseString, "\n");
       String readLine = null;
       while(tokenizer.hasMoreTokens())
       {
         readLine = tokenizer.nextToken().trim();
         String macAdr = extractMacAddress(readLine, ':');
         if (macAdr!=null) return macAdr;
       }
       ParseException parseExcep = new ParseException(
                      "cannot read MAC address for "+ipAddress+
                      " from ["+parseString+"]",0);
       parseExcep.printStackTrace();
       throw parseExcep;
    }

    /**
     * Looks for lines containing "ETHERNET: " and returns the trimmed rest of the line when it is
     * exactly 12 characters. The raw text is returned without separators being inserted and
     * without uppercasing.
     */
    private String os390ParseMacAddress (String parseString) throws ParseException
    {
       String ipAddress=null;
       try
       {
         ipAddress = java.net.InetAddress.getLocalHost().getHostAddress();
       }
       catch (UnknownHostException uhEx)
       {
         uhEx.printStackTrace();
         throw new ParseException(uhEx.getMessage(),0);
       }
       StringTokenizer tokenizer = new StringTokenizer(parseString, "\n");
       String readLine = null;
       while(tokenizer.hasMoreTokens())
       {
         readLine = tokenizer.nextToken().trim();
         int addressIndex = readLine.indexOf("ETHERNET: ");
         if (addressIndex < 0) continue;
         // The 10 is the length of "ETHERNET: ", including the trailing space, so the substring
         // starts at the first character after the marker.
         String macAdr = readLine.substring(addressIndex+10).trim();
         if (os390IsMacAddress(macAdr)) return macAdr;
       }
       ParseException parseExcep = new ParseException(
                      "cannot read MAC address from ["+parseString+"]",0);
       parseExcep.printStackTrace();
       throw parseExcep;
    }

    /**
     * Same length-only test as hpuxIsMacAddress, so a 12-character string of any kind passes.
     */
    private boolean os390IsMacAddress (String string)
    {
       if (string.length() != 12) return false;
       return true;
    }

    /**
     * Reads the MAC_ADDRESS fallback file format. A line must contain the local host name and a
     * ':'-separated MAC, for example "myhost 00:1a:2b:3c:4d:5e", which gives "001A2B3C4D5E".
     */
    private String voidParseMacAddress (String parseString) throws ParseException
    {
       String hostName=null;
       try   {
               hostName = java.net.InetAddress.getLocalHost().getHostName();
             }
       catch (UnknownHostException uhEx) {
               uhEx.printStackTrace();
               throw new ParseException(uhEx.getMessage(),0);
             }
       StringTokenizer tokenizer = new StringTokenizer(parseString, "\n");
       String readLine = null;
       while(tokenizer.hasMoreTokens())
       {
         readLine = tokenizer.nextToken().trim();
         boolean holdsHostName = readLine.indexOf(hostName)>=0;
         String macAdr = extractMacAddress(readLine, ':');
         if (holdsHostName && macAdr!=null)
           return macAdr;
       }
       ParseException parseExcep = new ParseException(
                      "cannot read MAC address for "+hostName+
                      " from ["+parseString+"]",0);
       parseExcep.printStackTrace();
       throw parseExcep;
    }

//----------------------------------------------------------------------------
//----------------------------------------------------------------------------
// NATIVE interface
//
           private native int  nativeInfo     (int  infoType)             ;// *
           /**
            * Static, and called exactly once by loadNativeLayer, right after System.loadLibrary.
            * No other native method is called before it on the path through the constructors.
            */
           private static native int  init    (               )           ;// *
  /**
   * main pairs this with getDeltaUs, as in getDeltaUs(getStampUs()), to measure intervals in
   * microseconds.
   */
  public native       long getStampUs   (                    )           ;// *
  public native       long getDeltaUs   (long stamp          )           ;// *
  /**
   * main passes the earlier reading first, as getDelta2Us(start, end), for values from getStampUs
   * and elapsed.
   */
  public native       long getDelta2Us  (long stamp1, long stamp2        );// *
  public native       long elapsed      (                    )           ;// *
  /**
   * main subtracts two readings directly, as in cpuTimeUs() - start, to get microseconds of CPU
   * time used.
   */
  public native       long cpuTimeUs    (                    )           ;// *
  /**
   * main uses the result only to report whether cpuTimeUs counts CPU time per thread or per
   * process.
   */
  public native boolean    cpuTimePerThread (                    )       ;// *

//----------------------------------------------------------------------------
//----------------------------------------------------------------------------
//
// * variable containing the required native-lib-version
//
        private int RequiredNativeLibVersion = PerfTimes.PerfTimesVersion;  // *

//----------------------------------------------------------------------------
// * variables containing some infos about the native library
// * (see getTechInfo(), checkNativeLayer(), getNativeVersionText() below)
// *
        private int       NativeLibVersion;
        /**
         * These fields and NativeLibVersion receive info types 0 to 7 from checkNativeLayer, in
         * declaration order. A type for which the library returns -1 leaves the field at its
         * previous value, which is 0 on a new object.
         */
        private int       NativeLibSystemId;
        private int       NativeLibBitsize;
        private int       NativeLibUnicode;
        private int       NativeLibVersionDate;
        private int       NativeLibReleaseNo;
        private int       NativeLibThreads;
        private int       NativeLibStartTime;

//----------------------------------------------------------------------------
//----------------------------------------------------------------------------
//
// * getTechInfo(int which)
// *
// * method calling the native nativeInfo() method which will return info about
// * the native layer library
        public int  getTechInfo (int infonr) // *
        {                                    // *
         // Passes straight through to the native call. A result of -1 means the library does not
         // provide that info type, as checkNativeLayer treats it.
         return nativeInfo (infonr);         // *
        }                                    // *

//----------------------------------------------------------------------------
//----------------------------------------------------------------------------
//
// * checkNativeLayer()
// *
// * method for checking at runtime
// * the version numbers of the nativePerfLib library
// *
// * stores information in member variables
// * which make these infos easily accessible to the application
//
        public int   checkNativeLayer() throws UnsatisfiedLinkError
        {                                    // *
      // Reads info types 0 to 9 from the library, stores types 0 to 7 in the NativeLib* fields,
      // and compares the version with RequiredNativeLibVersion. It returns 0 on a match and throws
      // UnsatisfiedLinkError otherwise, so every constructor that loads the library fails on a
      // version mismatch.
      String functionName="checkNativeLayer";// *
           final int NUMBEROFINFO = 10;      // *
    int info;                                // *
    // Types 8 and 9 are fetched and logged but fall to the default case, so they are not stored.
    for ( int i = 0; i < NUMBEROFINFO; i++ ) // *
    {                                        // *
      info = getTechInfo(i);                 // *
      // Skipping keeps the earlier field value. If type 0 returns -1, NativeLibVersion stays 0 and
      // the check below fails.
      if ( info == -1 ) continue;            // * -> jperflib didn't provide such info
        TRC3(functionName+": infoType = "+i+" info = "+info);
      switch (i)                             // *
      {                                      // *
        case 0: NativeLibVersion     = info; break; // *
        case 1: NativeLibSystemId    = info; break; // *
        case 2: NativeLibBitsize     = info; break; // *
        case 3: NativeLibUnicode     = info; break; // *
        case 4: NativeLibVersionDate = info; break; // *
        case 5: NativeLibReleaseNo   = info; break; // *
        case 6: NativeLibThreads     = info; break; // *
        case 7: NativeLibStartTime   = info; break; // *
        default: break;                       // *
      }                                       // *
    }                                         // *
    // For example, if the library reports 2 and PerfTimesVersion is 3, the error text reads "…
    // loaded 2 required 3".
    if (NativeLibVersion != RequiredNativeLibVersion)  // *
    {                                                  // *
      // All TRC methods have empty bodies, and TRCERR forwards to an empty method, so these lines
      // produce no output. The thrown error is the only place these details reach the caller.
      TRCERR(functionName+": incompatible jperflib version");                     // incompat Version warning
      TRCERR(functionName+": NativeLibVersion         = "+NativeLibVersion);         // incompat Lib
      TRCERR(functionName+": RequiredNativeLibVersion = "+RequiredNativeLibVersion); // Version detected
      TRC1("NativeLibVersion     = "+NativeLibVersion    );                             // show infos
      TRC1("NativeLibSystemId    = "+NativeLibSystemId   );                             // from within
      TRC1("NativeLibBitsize     = "+NativeLibBitsize    );                             // the
      TRC1("NativeLibUnicode     = "+NativeLibUnicode    );                             // native
      TRC1("NativeLibVersionDate = "+NativeLibVersionDate);                             // lib
      TRC1("NativeLibReleaseNo   = "+NativeLibReleaseNo  );                             // only on
      TRC1("NativeLibThreads     = "+NativeLibThreads    );                             // trcing 1
      TRC1("NativeLibStartTime   = "+NativeLibStartTime  );                             // level
      TRCERR(functionName+": throw PerfException: incompatible jperflib version");                 // throw
      throw new UnsatisfiedLinkError (                                        // the
        "Perf Exception: incompatible jperflib version. loaded "+NativeLibVersion+          // compact
        " required "+RequiredNativeLibVersion);                                           // exception
    } // end if ( mismatch )                                                   // including
    // The only normal exit. Every mismatch leaves the method by throwing.
    return 0;                                                                 // native infos
  }
//----------------------------------------------------------------------------
//----------------------------------------------------------------------------
//
  public  String [] getNativeVersionText() throws PerfException // *
  {                                                             // *

    // Refreshes the fields from the library first. On a version mismatch the UnsatisfiedLinkError
    // from checkNativeLayer leaves this method before any text is built.
    checkNativeLayer();                                         // *
    // Fifteen slots, of which indices 0 to 9 are filled; the rest stay null. main prints up to the
    // first null.
    String [] result = new String      [15];                    // *

    if ( NativeLibVersion == RequiredNativeLibVersion )         // *
      result[0] = "Native Lib Version Check = OK";              // *
    else                                                        // *
      result[0] = "Native Lib Version Check = FAILED";          // *
    result[1] = "RequiredNativeLibVersion = "+RequiredNativeLibVersion;// *
    result[2] = "NativeLibVersion         = "+NativeLibVersion        ;// *
    result[3] = "NativeLibSystemId        = "+NativeLibSystemId       ;// *
    result[4] = "NativeLibBitsize         = "+NativeLibBitsize        ;// *
    result[5] = "NativeLibUnicode         = "+NativeLibUnicode        ;// *
    result[6] = "NativeLibVersionDate     = "+NativeLibVersionDate    ;// *
    result[7] = "NativeLibReleaseNo       = "+NativeLibReleaseNo      ;// *
    result[8] = "NativeLibThreads         = "+NativeLibThreads        ;// *
    result[9] = "NativeLibStartTime       = "+NativeLibStartTime      ;// *

    return result;                                                    // *
  }                                                                   // *








//----------------------------------------------------------------------------
//----------------------------------------------------------------------------
//
// for testing time measurement accuracy
//
  public static void main(String[] args)
  {
    // A command-line test driver. It parses flags, optionally queries the MAC without the native
    // library, then loads the library and prints the version info and timing measurements. With
    // -mac or -all it queries the MAC again at the end, getting the cached value.
    boolean tellVersion = false;
    boolean tellMacAdr  = false;
    boolean testTime  = false;
    boolean testAll  = false;
    boolean testMacAdrParsing  = false;
    boolean helpText = false;
    boolean expertHelpText = false;
    boolean nativeAndExit = false;
    String  macSys  = null;
    String  macCmd  = null;
    String  testParm= null;

    // The version is always printed. With no arguments, nothing else runs.
    System.out.println("PerfTimes Version: "+PerfTimesVersion);
    if (args.length==0) { return; }
    for (int i=0;i<args.length;i++)
    {
         // Options must match exactly. Any unrecognised argument sets testAll, so a misspelled
         // flag runs every test.
         if ( args[i].compareTo("-version")   ==0 ) {tellVersion = true; continue;}
    else if ( args[i].compareTo("-time")      ==0 ) {testTime = true; continue;}
    else if ( args[i].compareTo("-mac")       ==0 ) {tellMacAdr = true; continue;}
    else if ( args[i].compareTo("-all")       ==0 ) {testAll  = true; continue;}
    else if ( args[i].compareTo("-nonative")  ==0 ) {nativeAndExit = true; continue;}
    else if ( args[i].compareTo("-help")      ==0 ) {helpText = true; continue;}
    else if ( args[i].compareTo("-experthelp")==0 ) {expertHelpText = true; continue;}
    else if ( args[i].compareTo("-test")      ==0 ) {if (args.length <= i+1 ) continue;
                                                     // -test consumes the next argument as the text to
                                                     // parse. If no argument follows, the flag is
                                                     // ignored.
                                                     testParm = args[i+1]; testMacAdrParsing = true; i++; continue;}
    else if ( args[i].compareTo("-macsys")    ==0 )
    {
                  // -macsys and -maccmd consume the next argument only when it exists and does not
                  // start with '-'. Otherwise that argument is read as an option on the next pass.
                  if (args.length <= i+1 ) continue;
                  if (args[i+1].charAt(0) == '-') continue;
      else        { macSys=args[i+1];i++; continue; }
    }
    else if ( args[i].compareTo("-maccmd")    ==0 )
    {
                  if (args.length <= i+1 ) continue;
                  if (args[i+1].charAt(0) == '-') continue;
      else        { macCmd=args[i+1];i++; continue; }
    }
    else { testAll=true; continue; }
    }

    // Help texts are printed without exiting, so any other flags given still run afterwards.
    if ( helpText )
    {
      System.out.println("PerfTimes - high precision usec time measurement"  );
      System.out.println(""                                                  );
      System.out.println("Options:"                                          );
      System.out.println("-time      check time measurement methods"         );
      System.out.println("-mac       get MAC address"                        );
      System.out.println("-all       check all functions"                    );
      System.out.println("-nonative  stop before loading native lib"         );
      System.out.println("-help      print this help text"                   );
    }
    if ( expertHelpText )
    {
      System.out.println("- test    <string>  test mac address parsing for <string>");
      System.out.println("- macsys  <os>      test mac address for <os> = [Windows, AIX, ...]");
      System.out.println("- maccmd  <cmd>     test mac address cor command <cmd> = [ipconfig, cat < file>, ...] ");
      System.out.println("- experthelp        print this help text"                               );
    }
    try {
         // Built without the native library, so the MAC and parsing tests work even where jperflib
         // is missing.
         PerfTimes perf = new PerfTimes(true); // only some functions from java
         // Shows the result for both ':' and '-' separators and then exits, skipping all later
         // tests.
         if ( testMacAdrParsing )
         {
              System.out.println( "extractMacAddress("+testParm+") : "+
                                  " sep ':' <"
                                  + perf.extractMacAddress(testParm, ':')
                                  +">"
                                  + "  sep '-' <"
                                  + perf.extractMacAddress(testParm, '-')
                                  +">"
                                );
              System.exit(0);
         }
         if ( tellMacAdr || testAll )
         {
               try
               {
                 System.out.println();
                 System.out.println("Network info, native lib not loaded");
                 System.out.println("  Operating System: " + System.getProperty("os.name"));
                 System.out.println("  Hostname........: " + InetAddress.getLocalHost().getHostName());
                 System.out.println("  IP-Address......: " + InetAddress.getLocalHost().getHostAddress());
                 // The first MAC lookup fills the static cache. The later query at the end of main
                 // returns the same value without running any command again.
                 System.out.println("  MAC Address.....: " + perf.getMacAddress(macSys, macCmd));
               }
               catch(Throwable t)
               {
                 t.printStackTrace();
               }
         }
         // -nonative ends the run here, before any attempt to load the native library.
         if ( nativeAndExit ) System.exit(0);
         // Loads and checks the native library. UnsatisfiedLinkError is an Error, not an
         // Exception, so the catch blocks below do not catch it and main ends with it.
         perf = new PerfTimes();

         if ( tellVersion || testAll )
         {
           String [] ver_text = perf.getNativeVersionText();
           System.out.println();
           System.out.println("PerfTimes: Check Native Lib");
           System.out.println();
           // Stops at the first null, so the unused trailing slots are not printed.
           for (int i=0; i<ver_text.length&&ver_text[i]!=null;i++) System.out.println(ver_text[i]);
         }

         if ( testTime || testAll )
         {
           long wallNow=0l, eNow=0l, cNow=0l, ms;
           System.out.println();
           System.out.println("Time measurement: Overhead");
           System.out.println();
           // Both calls run back to back, so the printed value is the cost of the call pair
           // itself. Each line is printed twice, so the first-call cost can be compared with a
           // warm call.
           wallNow = perf.getDeltaUs(perf.getStampUs()); System.out.println ( "getStampUs, getDeltaUs     : "+wallNow+"us" );
           wallNow = perf.getDeltaUs(perf.getStampUs()); System.out.println ( "getStampUs, getDeltaUs     : "+wallNow+"us" );
           wallNow = perf.getDelta2Us(perf.getStampUs(),perf.getStampUs()); System.out.println ( "getStampUs 2x, getDelta2Us : "+wallNow+"us" );
           wallNow = perf.getDelta2Us(perf.getStampUs(),perf.getStampUs()); System.out.println ( "getStampUs 2x, getDelta2Us : "+wallNow+"us" );
           wallNow = perf.getDelta2Us(perf.elapsed(),perf.elapsed()); System.out.println ( "elapsed 2x, getDelta2Us    : "+wallNow+"us" );
           wallNow = perf.getDelta2Us(perf.elapsed(),perf.elapsed()); System.out.println ( "elapsed 2x, getDelta2Us    : "+wallNow+"us" );
           wallNow = perf.getDelta2Us(perf.cpuTimeUs(),perf.cpuTimeUs()); System.out.println ( "cpu 2x, getDelta2Us        : "+wallNow+"us" );
           {
                  // overhead of a single System.currentTimeMillis() call
             wallNow = perf.elapsed();
             // The return value is discarded. Only the time spent between the two surrounding
             // elapsed or getStampUs readings is reported.
             System.currentTimeMillis();
             wallNow = perf.getDelta2Us(wallNow,perf.elapsed()); System.out.println( "System.currentTimeMillis() : " + wallNow + "us (elapsed())" );
             eNow = perf.elapsed();
             System.currentTimeMillis();
             wallNow = perf.getDelta2Us(eNow,perf.elapsed()); System.out.println( "System.currentTimeMillis() : " + wallNow + "us (elapsed())" );
             eNow = perf.getStampUs();
             System.currentTimeMillis();
             eNow = perf.getDeltaUs(eNow);
             wallNow = eNow;  System.out.println( "System.currentTimeMillis() : " + wallNow + "us (getStampUs())" );
           }

           System.out.println("");
           System.out.println("Time accuracy: polling time for 100ms");
           System.out.println("");

           {
             // T100ms is 100 ms expressed in microseconds, the unit of every result compared
             // against it.
             long Tstart, Tcurr, T100ms=100000l;
                  // wait for minimal wall time
                  Tstart = System.currentTimeMillis()/100;
                  // currentTimeMillis()/100 counts tenths of a second. Spinning until it changes
                  // aligns the start to a 100 ms boundary. For example, at 12345 ms the value is
                  // 123, and it first becomes 124 at 12400 ms.
                  Tcurr  = System.currentTimeMillis()/100;
             while( Tstart == Tcurr )  Tcurr  = System.currentTimeMillis()/100;

             for (int i=0;i<3;i++)
             {
                  // synchronize: wait for minimal wall time
                  Tcurr  = System.currentTimeMillis()/100;
                  Tstart = System.currentTimeMillis()/100;
                  while( Tcurr == Tstart )  Tstart = System.currentTimeMillis()/100;
                  // measure now
                  ms      = perf.getStampUs(); // us
                  // Spins until the next tenth-second boundary, so the measured span should be
                  // close to 100000 us. The printed difference shows the deviation.
                  while( Tstart == System.currentTimeMillis()/100 ) {}
                  // measure now
             ms = perf.getDeltaUs(ms);
             System.out.println( "100 milliseconds, getStampUs : " +
                          ms               + "us" + " (difference " +
                          (ms-(T100ms))  +"us)" );
             }
             for (int j=0;j<3;j++)
             {
                  // synchronize: wait for minimal wall time
                  Tcurr  = System.currentTimeMillis()/100;
                  Tstart = System.currentTimeMillis()/100;
                  while( Tcurr == Tstart )  Tstart = System.currentTimeMillis()/100;
                  // measure now
                  ms      = perf.elapsed(); // us
                  while( Tstart == System.currentTimeMillis()/100 ) {}
                  // measure now
             ms = perf.getDelta2Us(ms,perf.elapsed());
             System.out.println( "100 milliseconds, elapsed    : " +
                          ms               + "us" + " (difference " +
                          (ms-(T100ms))  +"us)" );
             }
             for (int j=0;j<3;j++)
             {
                  // synchronize: wait for minimal wall time
                  Tcurr  = System.currentTimeMillis()/100;
                  Tstart = System.currentTimeMillis()/100;
                  while( Tcurr == Tstart )  Tstart = System.currentTimeMillis()/100;
                  // measure now
                  ms      = perf.cpuTimeUs(); // us
                  while( Tstart == System.currentTimeMillis()/100 ) {}
                  // measure now
             ms = perf.cpuTimeUs() - ms;
             // CPU time has no expected value to compare against, so the difference printed is
             // simply the measured amount again, the CPU used by the 100 ms busy spin.
             System.out.println( "100 milliseconds, cpu        : " +
                          ms               + "us" + " (difference " +
                          (ms)  +"us)" );
             }
           }

           System.out.println("");
           // This decides how to read the eight-thread test below. Per-process CPU time grows with
           // the number of busy threads, while per-thread CPU time does not.
           if (perf.cpuTimePerThread())
             System.out.println("Platform provides CPU time per thread");
           else
             System.out.println("Platform provides CPU time per process");
           System.out.println("");
           {
             long a,b,c,d;
                  // wait for minimal cpu time delta
                  a  = perf.cpuTimeUs();
             // Waits for one CPU-clock step so that the measured rounds start just after a tick.
             while (  perf.cpuTimeUs()== a ) {}
             for (int i=0;i<3;i++)
             {
                  // b and c start equal, and the loop spins until the CPU reading moves. d - b is
                  // therefore roughly one step of the CPU clock. For example, readings of 120000
                  // and then 130000 give a difference of 10000 us.
                  b  = perf.cpuTimeUs();  c = b;
                  // measure now
                  while(  c == b ) c  = perf.cpuTimeUs();
                  d  = perf.cpuTimeUs();
                  // measure now
             System.out.println( "cpu time granularity         : "+"abs = " + d +"us" + " (difference " +
                          (d-b)  +"us)" );
              }
           }
           System.out.println("");
           {
             // Each of the eight rounds measures CPU time over one wall-clock second and then
             // starts one more busy thread. Round i therefore runs with i extra busy PerfTimes
             // threads.
             final int MAX_THREADS = 8;

             Thread  [ ]    PerfTest   = new Thread [ MAX_THREADS ];

             long a,b,c;
                  // wait for minimal wall time
                  a  = System.currentTimeMillis() / 1000;
             // Aligns the first round to a full-second boundary, so each round's busy wait lasts
             // close to one second.
             while(  a  == System.currentTimeMillis() / 1000 ) {}
             for (int i=0; i<MAX_THREADS;i++)
             {
                  a  = System.currentTimeMillis() / 1000;
                  b  = perf.cpuTimeUs(); // us
                  // measure now
                  while( a == System.currentTimeMillis() / 1000 ) {};
                  c  = perf.cpuTimeUs();
             // The first line shows 0 busy threads. With per-process CPU time the value should
             // rise as more threads spin.
             System.out.println( "cpu time consumed in 1 s     : "+(c-b) +"us." + "  Nr of busy parallel threads : "+     i  );

                  // Each new PerfTimes goes through the native constructor, which skips loading
                  // because InitDone is already true. It still runs the version check. start()
                  // runs run() on its own thread.
                  PerfTest[i]  = new PerfTimes();
                  PerfTest[i]. start    ();
             }

                  // wait for all threads to terminate
                  boolean someAlive = true;
             while(  someAlive == true )
             {
               someAlive = false;
               for (int j=0; j<MAX_THREADS;j++) { if ( PerfTest [ j ] != null && PerfTest [ j ].isAlive() ) someAlive = true; }
               // Because main is static inside a Thread subclass, sleep resolves to the static
               // Thread.sleep. It checks the threads again every 100 ms until none is alive.
               sleep(100);
             }
           }

           System.out.println("");
           System.out.println("Time accuracy: sleep(100ms)");
           System.out.println("");

           for (int i=0;i<3;i++)
           {
             // Measures Thread.sleep(100) against 100000 us, once with getStampUs and once with
             // elapsed, three times each.
             ms = perf.getStampUs(); // us
                  // measured now
                  Thread.sleep(100);
             ms = perf.getDeltaUs(ms);
             System.out.println( "Thread.sleep(100), getStampUs : "+ms  +"us" + " (difference "+
                          (ms-100000)+ "us)" );
            }
            for (int j=0;j<3;j++)
            {
              ms = perf.elapsed(); // us
                  // measured now
                  Thread.sleep(100);
              ms = perf.getDelta2Us(ms,perf.elapsed());
              System.out.println( "Thread.sleep(100), elapsed    : "+ms  +"us" + " (difference "+
                          (ms-100000)+ "us)" );
            }

            System.out.println("");
            ms   = perf.getStampUs();
            eNow = perf.elapsed();
            // Milliseconds times 1000 gives microseconds, so the three readings can be compared in
            // the same unit.
            cNow = System.currentTimeMillis()*1000l;
            System.out.println( "Time via perfTimes.getStampUs()     : " + ms   + "us" );
            System.out.println( "Time via perfTimes.elapsed()        : " + eNow + "us" );
            System.out.println( "Time via System.currentTimeMillis() : " + cNow + "us" );

         }


         if ( tellMacAdr || testAll )
         {
         try
         {
           System.out.println();
           System.out.println("Network infos");
           System.out.println("  Operating System: " + System.getProperty("os.name"));
           System.out.println("  Hostname........: " + InetAddress.getLocalHost().getHostName());
           System.out.println("  IP-Address......: " + InetAddress.getLocalHost().getHostAddress());
           System.out.println("  MAC Address.....: " + perf.getMacAddress(macSys, macCmd));
         }
         catch(Throwable t)
         {
           t.printStackTrace();
         }
         }
       }
       catch ( InterruptedException iExcep )
             {
               // Thrown by Thread.sleep in the tests above.
               iExcep.printStackTrace();
             }
       catch ( Exception e )
             {
               // Only the message is printed, with no stack trace. The MAC sections catch their
               // own Throwables, so this mainly reports failures from the native-info and timing
               // parts.
               System.out.println("Exception : "+e.getMessage());
             }
   }
    /**
     * Busy-waits across ten whole-second boundaries, without sleeping, to keep one CPU busy for
     * about nine to ten seconds. The first pass waits only for the next boundary.
     */
    public void run()
    {
      try
      {
         long Tstart, Tcurr;
         for ( int j=0 ; j < 10 ; j++ )
         {
               // synchronize: wait for minimal wall time
               Tstart = System.currentTimeMillis()/1000;
               Tcurr  = System.currentTimeMillis()/1000;
          while( Tstart==Tcurr )
          {
            Tcurr  = System.currentTimeMillis()/1000;
          }
         }
      }
      catch (Exception ex) { ex.printStackTrace(); }
    }
}
