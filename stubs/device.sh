#!/bin/bash
# Stand-in for the phone's file system: lays on this machine (as root) the device paths that the
# app reads and writes, with the modem's loggers in /system/bin pointing at the stand-in in stubs/bin.
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p /data/log /sdcard /mnt/sdcard /system/bin
ln -sfn "$here/bin/diag_mdlog" /system/bin/diag_mdlog
ln -sfn "$here/bin/diag_mdlog" /system/bin/diag_mdlog_sglte
