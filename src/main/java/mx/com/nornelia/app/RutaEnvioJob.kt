package mx.com.nornelia.app

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * Runs the jobs RutaOfflineSync schedules (ids 7318 periodic, 7319 one-off). The pass runs on
 * RutaOfflineSync's executor; the job is rescheduled with its backoff while orders stay pending.
 */
class RutaEnvioJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        RutaOfflineSync.enviar(this) {
            jobFinished(params, runCatching { RutaOfflineLocal(this).use { it.tienePendientes() } }.getOrDefault(true))
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
