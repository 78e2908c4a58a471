#!/usr/bin/env bash
# The project's test LAN (run as root): the phone's network namespace (10.77.0.2/24) joined by a veth
# pair to a namespace holding two Cheki device stand-ins (cheki_device.py), 10.77.0.120 inside the
# quick-scan range 100-150 and 10.77.0.200 outside it. Runs COMMAND inside the phone's namespace, where
# the app scans 10.77.0.0/24 and nothing else is reachable, then tears it all down.
# The stand-ins' records: $CHEKI_RECORDS/<ip>.log (default ./target/testlan), emptied at each start.
# Usage: stubs/testlan.sh COMMAND [ARGS...]
set -u
here=$(cd "$(dirname "$0")" && pwd)
phone=cheki-phone-$$
devices=cheki-devices-$$
sync_port=4210  # NetworkService.DISPLAY_SYNC_PORT
export CHEKI_RECORDS=${CHEKI_RECORDS:-$PWD/target/testlan}

cleanup() {
    for pid in $(ip netns pids "$devices" 2>/dev/null); do kill "$pid" 2>/dev/null; done
    ip netns del "$phone" 2>/dev/null
    ip netns del "$devices" 2>/dev/null
}
trap cleanup EXIT

set -e
ip netns add "$phone"
ip netns add "$devices"
ip -n "$phone" link add lan0 type veth peer name lan0 netns "$devices"
ip -n "$phone" addr add 10.77.0.2/24 brd + dev lan0
ip -n "$devices" addr add 10.77.0.120/24 brd + dev lan0
ip -n "$devices" addr add 10.77.0.200/24 brd + dev lan0
for ns in "$phone" "$devices"; do
    ip -n "$ns" link set lo up
    ip -n "$ns" link set lan0 up
done
# An address with no device fails after one ARP try of 200 ms, not three of a second: scans stay short.
ip netns exec "$phone" sysctl -qw net.ipv4.neigh.lan0.mcast_solicit=1 net.ipv4.neigh.lan0.retrans_time_ms=200

mkdir -p "$CHEKI_RECORDS"
for ip in 10.77.0.120 10.77.0.200; do
    : > "$CHEKI_RECORDS/$ip.log"
    ip netns exec "$devices" python3 "$here/cheki_device.py" "$ip" "$CHEKI_RECORDS/$ip.log" "$sync_port" &
    for _ in $(seq 50); do
        ip netns exec "$phone" bash -c "exec 3<>/dev/tcp/$ip/80" 2>/dev/null && break
        sleep 0.1
    done
done
set +e

ip netns exec "$phone" "$@"
