/*
 * Builds one chain on the calling thread, subscribes with unbounded demand, and waits until a
 * terminal signal arrives on the executor's thread. The values 1, 2 and 3 become 10, 20 and 30,
 * and each x then becomes x and x + 1, so the expected output is 10, 11, 20, 21, 30, 31 and then
 * complete.
 */
import com.smaato.sdk.core.flow.Flow;
import com.smaato.sdk.core.flow.Subscriber;
import com.smaato.sdk.core.flow.Subscription;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Builds one chain from several entries and prints what its subscriber receives. */
public class Example {

    public static void main(String[] args) throws InterruptedException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Both onError and onComplete count it down, so main stops waiting whichever way the
        // stream ends.
        CountDownLatch finished = new CountDownLatch(1);

        Flow.fromArray(1, 2, 3)
                .map(x -> x * 10)
                .flatMap(x -> Flow.fromArray(x, x + 1))
                .observeOn(executor)
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onSubscribe(Subscription subscription) {
                        subscription.request(Long.MAX_VALUE);
                    }

                    @Override
                    public void onNext(Integer item) {
                        System.out.println("item " + item);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        System.out.println("error " + throwable);
                        finished.countDown();
                    }

                    @Override
                    public void onComplete() {
                        System.out.println("complete");
                        finished.countDown();
                    }
                });

        finished.await();
        // Lets the executor's non-daemon worker thread end so that the program can exit.
        executor.shutdown();
    }
}
