# 结束代理服务 proxyd
P=/data/data/com.mirinex.proxycontrols/proxy
if [ -f $P/run/proxyd.pid ]; then
    kill $(cat $P/run/proxyd.pid) 2>/dev/null
    rm -f $P/run/proxyd.pid
fi
