# Stand-in (stubs/): the paths the app's RedmineApi calls.
resources :contacts, only: [:show, :create]
resources :deals, only: [:show, :create]
post 'push_subscriptions', to: 'push_subscriptions#create'
delete 'push_subscriptions/:token', to: 'push_subscriptions#destroy'
post 'graphql', to: 'graphql#execute', defaults: {format: 'json'}
