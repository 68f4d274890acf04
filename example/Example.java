/*
 * Prints the board's hardware, firmware, memory, timing and task facts through TINIOS, then the
 * shell and current user. It then registers a listener on INT0 and triggers that interrupt with
 * InterruptPin.fire, so the listener prints one line. The listener is added before the fire so the
 * event has somewhere to go, and the short sleep comes before System.exit so the printout can
 * appear.
 */
import com.fenlavan.system.ExternalInterrupt;
import com.fenlavan.system.ExternalInterruptEvent;
import com.fenlavan.system.ExternalInterruptEventListener;
import com.fenlavan.system.TINIOS;
import stub.InterruptPin;

/**
 * Prints the board's facts, its task table and the shell's name and current user, then fires
 * INT0 on the stand-in's pin and prints the event a listener gets.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        System.out.println("CPU:              0x" + Integer.toHexString(TINIOS.getCPU()));
        System.out.println("Crystal speed:    " + TINIOS.getCrystalSpeed() + " Hz x " + TINIOS.getClockMultiplier());
        System.out.println("Firmware:         " + TINIOS.getTINIOSFirmwareVersion());
        System.out.println("Hardware:         " + TINIOS.getTINIHWVersion());
        System.out.println("Serial number:    " + TINIOS.getTINISerialNumber());
        System.out.println("Free RAM:         " + TINIOS.getFreeRAM());
        System.out.println("Process limit:    " + TINIOS.getProcessLimit() + ", thread limit: " + TINIOS.getThreadLimit());
        System.out.println("Boot state:       " + TINIOS.getBootState());
        System.out.println("Uptime:           " + TINIOS.uptimeMillis() + " ms");
        System.out.println("Time zone:        " + TINIOS.getTimeZone());
        System.out.println("Boot messages:    " + TINIOS.getSerialBootMessagesState());
        System.out.println("Tasks:");
        String[] tasks = TINIOS.getTaskTable();
        for (int i = 0; i < tasks.length; i++)
            System.out.println("  " + tasks[i]);
        System.out.println("Shell:            " + TINIOS.getShellName() + " " + TINIOS.getShellVersion());
        // The mask keeps only the low 8 bits, so the UID prints in 0 to 255; a UID of -1 prints as
        // 255.
        System.out.println("Current user:     " + TINIOS.getCurrentUserName() + " (UID " + (TINIOS.getCurrentUID() & 0xFF) + ")");
        ExternalInterrupt int0 = new ExternalInterrupt(ExternalInterrupt.INT0);
        int0.addEventListener(new ExternalInterruptEventListener() {
            public void externalInterruptEvent(ExternalInterruptEvent ev) {
                System.out.println("External interrupt event from INT0");
            }
        });
        // System.exit ends every thread at once, so the 200 ms pause gives an event delivered on
        // another thread time to print first.
        InterruptPin.fire(ExternalInterrupt.INT0);
        Thread.sleep(200);
        System.exit(0);
    }
}
