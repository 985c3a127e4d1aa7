package pellevan.saykit.billing

import java.util.concurrent.CancellationException

internal class RetryLambda {
  suspend operator fun invoke() {
     // failures of the first step are ignored, cancellation is not
     try { Environment.prepare() } catch (e: CancellationException) { throw e } catch (ignored: Throwable) {}
     // proceed runs even when prepare threw anything other than cancellation.
     Environment.proceed()
  }
}
