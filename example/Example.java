import com.fenlavan.system.TINIOS;

/** Prints the board's facts, its task table and the shell's name and current user. */
public class Example {
    public static void main(String[] args) {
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
        System.out.println("Current user:     " + TINIOS.getCurrentUserName() + " (UID " + (TINIOS.getCurrentUID() & 0xFF) + ")");
    }
}
