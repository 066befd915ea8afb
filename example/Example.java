/*
 * Runs three message flows through one MessageBusDriver configured from the folder in the first
 * argument, or conf/ by default. Each flow starts a push consumer that fills its own
 * LinkedBlockingQueue and sends UTF-8 byte bodies. It then hands the queue to print, which waits
 * for a set number of messages and exits with code 1 if one is late. The tag returned by startPush
 * is what stopPush later takes to end that consumer.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.braretro.kernel.BrCastNonDurables;
import org.braretro.kernel.MessageBusDriver;
import org.braretro.kernel.RRNonDurables;
import org.braretro.kernel.RouterNonDurables;
import org.braretro.pojos.MessageBean;

/**
 * Sends and receives a few messages through broadcast, work balance and routing by keys.
 * Argument: the folder with the configuration files, ending with a separator (e.g. "conf/").
 */
public class Example {

    public static void main(String[] args) throws Exception {
        MessageBusDriver driver = new MessageBusDriver(args.length > 0 ? args[0] : "conf/");

        LinkedBlockingQueue<MessageBean> broadcastResults = new LinkedBlockingQueue<MessageBean>();
        BrCastNonDurables broadcast = driver.PubSub().Broadcast().NonDurables();
        String broadcastTag = broadcast.startPush("example.news", broadcastResults);
        broadcast.basicSend("example.news", "hello, everyone".getBytes("UTF-8"));
        print("broadcast", broadcastResults, 1);
        broadcast.stopPush(broadcastTag);

        LinkedBlockingQueue<MessageBean> workResults = new LinkedBlockingQueue<MessageBean>();
        RRNonDurables work = driver.RoundRobin().WorkBalance().NonDurables();
        work.basicSend("example.jobs", "job 1".getBytes("UTF-8"));
        work.basicSend("example.jobs", "job 2".getBytes("UTF-8"));
        // Push starts only after both jobs are sent, yet print still expects both to arrive.
        String workTag = work.startPush("example.jobs", workResults);
        print("work balance", workResults, 2);
        work.stopPush(workTag);

        LinkedBlockingQueue<MessageBean> routedResults = new LinkedBlockingQueue<MessageBean>();
        RouterNonDurables router = driver.Routing().ByKeys().NonDurables();
        // Subscribes with the single key error; print then awaits one message although two are
        // sent.
        String routerTag = router.startPush("example.logs", new ArrayList<String>(Arrays.asList("error")), routedResults);
        router.basicSend("example.logs", "info", "an info line".getBytes("UTF-8"));
        router.basicSend("example.logs", "error", "an error line".getBytes("UTF-8"));
        print("routing by keys (error)", routedResults, 1);
        router.stopPush(routerTag);

        // The watcher threads of the driver keep running: the example ends the program itself.
        System.exit(0);
    }

    private static void print(String job, LinkedBlockingQueue<MessageBean> results, int expected) throws Exception {
        for (int i = 0; i < expected; i++) {
            // Waits up to 10 seconds per message, so expected 2 can take at most 20 seconds before
            // failing.
            MessageBean message = results.poll(10, TimeUnit.SECONDS);
            if (message == null) {
                System.out.println(job + ": nothing arrived");
                System.exit(1);
            }
            // Decoded as UTF-8, matching the encoding used by every send above.
            System.out.println(job + ": received '" + new String(message.getBody(), "UTF-8") + "'");
        }
    }
}
