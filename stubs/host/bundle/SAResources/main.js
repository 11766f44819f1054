// Stand-in core bundle: the engine stand-in records that this script was run.
