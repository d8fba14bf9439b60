# 启动代理服务 proxyd（后台运行），记下它的 pid；已在运行时不再启动
P=/data/data/com.mirinex.proxycontrols/proxy
if [ -f $P/run/proxyd.pid ] && grep -q '^State:[[:space:]]*[^Z]' /proc/$(cat $P/run/proxyd.pid)/status 2>/dev/null; then
    exit 0
fi
$P/bin/proxyd >/dev/null 2>&1 &
echo $! > $P/run/proxyd.pid
