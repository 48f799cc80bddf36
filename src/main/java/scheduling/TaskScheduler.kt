package scheduling

import fi.iki.elonen.NanoHTTPD

/** Runs each connection of the server on a thread of its own. */
class TaskScheduler : NanoHTTPD.DefaultAsyncRunner()
